/*
 * Shows track info when no lookup result is available. Only the item's title and description are
 * filled in, and every other field is blanked. Unlike the callback in the $16 file, it restores
 * the list position before updating the now-playing UI.
 */
package com.mivorio.dev516441.app867202;

final class Radio246084$17 implements Runnable
{
    Radio246084$17(Radio246084 activity, AudioItem audioItem)
    {	outer = activity;
        item = audioItem;
    }
	
    @Override
    public final void run()
    {	outer.removeDialog(3);
        outer.saveListPosition();
        outer.restoreListPosition();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateNowPlayingUi();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
	
    final AudioItem item;
    final Radio246084 outer;
}
