/*
 * Displays one attachment passed as a uri extra: images go into the ImageView, videos start in the
 * VideoView, and voices play through a MediaPlayer that onDestroy releases. A missing type extra
 * is treated as an image.
 */
package obronex.mohsen.renalclinic.ui.activities;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import obronex.mohsen.renalclinic.Const;
import obronex.mohsen.renalclinic.R;

/**
 * Shows an attached image, or plays an attached video or voice, by Const.ContentType.
 */
public class ContentActivity extends AppCompatActivity {
    MediaPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content);
        Uri content = getIntent().getParcelableExtra(Const.ExtraKeys.CONTENT);
        int contentType = getIntent().getIntExtra(Const.ExtraKeys.CONTENT_TYPE, Const.ContentType.IMAGE);
        ImageView image = findViewById(R.id.img_content);
        VideoView video = findViewById(R.id.video_content);

        // A type other than these three leaves both views visible and loads nothing.
        if (contentType == Const.ContentType.IMAGE) {
            video.setVisibility(View.GONE);
            image.setImageURI(content);
        } else if (contentType == Const.ContentType.VIDEO) {
            image.setVisibility(View.GONE);
            video.setVideoURI(content);
            video.start();
        } else if (contentType == Const.ContentType.VOICE) {
            // Only the video view is hidden here, so the image view stays in the layout while the
            // voice plays.
            video.setVisibility(View.GONE);
            player = MediaPlayer.create(this, content);
            // MediaPlayer.create returns null when the uri can't be prepared, so the toast
            // replaces playback.
            if (player == null) {
                Toast.makeText(this, getString(R.string.error_cant_open_file), Toast.LENGTH_LONG).show();
            } else {
                player.start();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.release();
            // Cleared so a second release is never attempted on the same player.
            player = null;
        }
    }
}
