package com.mivorio.dev516441.app867202;

final class TrackInfoLoadCallback implements LoadCallbacks.LoadCallback {

    private final AudioItem item;
    final Radio246063 this$0;

    TrackInfoLoadCallback(Radio246063 audioplayeractivity, AudioItem audioitem)
    {
        this$0 = audioplayeractivity;
        item = audioitem;
    }


    @Override
    public final void onResult(TrackResult trackresult)
    {
        Radio246063.access$3100(this$0, item, trackresult);

    }

    @Override
    public final void onError(String s, int i)
    {
        if(i == -3 ||
                i == -1)
        {
            this$0.lastBadHtml = s;
            return;
        }

    }
}
