package com.eldevio.masterkicauburungoffline;

final class Audio165385$16
  implements MetadataFetchTask.FetchCallback
{
  final Audio165385 owner;
  final AudioItem item;
  
  Audio165385$16(Audio165385 audio, AudioItem audioItem)
  {
    owner = audio;item = audioItem;
  }
  
  @Override
  public final void onResult(StreamMetadata meta)
  {
    owner.showTrackInfo(item, meta);
  }
  
  @Override
  public final void onStatus(String html, int type)
  {
    // Types -1 and -3 store the stream's url, -2 and -4 are ignored, and any other type
    // is dropped as well.
    switch (type)
    {
    case -4: 
    case -2: 
      break;
    case -1: 
    case -3: 
      owner.lastBadHtml = html;
      break;
    }
  }
}
