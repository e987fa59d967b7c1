package com.eldevio.masterkicauburungoffline;

/**
 * The screens' handle on a playlist load in progress; they only hold and clear it.
 */
final class PlaylistLoadTask {
}
