package live.playerlts;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * One image full size, with its title.
 */
public class ImagenActivity extends AppCompatActivity {

    public static void start(Context context, String title, String url) {
        Intent intent = new Intent(context, ImagenActivity.class);
        intent.putExtra("titulo", title);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imagen);
        setTitle(getIntent().getStringExtra("titulo"));
        Picasso.get().load(Uri.parse(getIntent().getStringExtra("url"))).into((ImageView) findViewById(R.id.imagen));
    }
}
