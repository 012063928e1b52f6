package live.playerlts.media;

import android.content.Context;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.widget.MediaController;

/**
 * The seek bar and play/pause controls for finite content. The activity's action bar (the title) is shown
 * and hidden together with them. A key listener set on it sees the keys the controller gets (Back among
 * them) before the controller handles them.
 */
public class ActionBarMediaController extends MediaController {
    private final Context context;
    private OnKeyListener keyListener;

    public ActionBarMediaController(Context context) {
        super(context);
        this.context = context;
    }

    private ActionBar actionBar() {
        return context instanceof AppCompatActivity ? ((AppCompatActivity) context).getSupportActionBar() : null;
    }

    @Override
    public void show(int timeout) {
        super.show(timeout);
        if (actionBar() != null) actionBar().show();
    }

    @Override
    public void hide() {
        super.hide();
        if (actionBar() != null) actionBar().hide();
    }

    @Override
    public void setOnKeyListener(OnKeyListener listener) {
        keyListener = listener;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (keyListener != null && keyListener.onKey(this, event.getKeyCode(), event)) return true;
        return super.dispatchKeyEvent(event);
    }
}
