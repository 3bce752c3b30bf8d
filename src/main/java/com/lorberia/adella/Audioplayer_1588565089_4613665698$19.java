package com.lorberia.adella;

import android.widget.Toast;

// Referenced classes of package com.lorberia.adella:
//            Audioplayer_1588565089_4613665698

final class Audioplayer_1588565089_4613665698$19
    implements Runnable
{

    final Audioplayer_1588565089_4613665698 this$0;

    @Override
    public final void run()
    {
        // Removes dialog 3 first so it does not stay open behind the message.
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audioplayer_1588565089_4613665698$19(Audioplayer_1588565089_4613665698 _pg)
    {
        super();
        this$0 = _pg;
    }
}
