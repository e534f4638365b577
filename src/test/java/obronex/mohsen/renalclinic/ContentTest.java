/*
 * Checks ContentActivity for each content type. The image and voice cases start from getQuestion's
 * attachments, as a user would, and the video case from a hand-built intent. Native graphics mode
 * lets the decoded photo report a real width, and ShadowMediaPlayer needs the recording registered
 * before the player can start.
 */
package obronex.mohsen.renalclinic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import java.io.File;
import java.lang.reflect.Field;

import obronex.mohsen.renalclinic.ui.activities.ContentActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Job 18: ContentActivity shows an image, plays a voice or a video, by Const.ContentType. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContentTest extends AppTest {

    /** Tapping getQuestion's photo and recording opens ContentActivity, which shows the photo and plays the voice. */
    @Test
    public void showsTheAttachedPhotoAndPlaysTheRecording() throws Exception {
        getQuestion q = AskQuestionTest.open();
        AskQuestionTest.takePhoto(q);
        record(q, 1500, AskQuestionTest.VOICE);
        // Forgets the activities started while attaching, so the next two taken are the ones the
        // taps open.
        shadowOf(q).clearNextStartedActivities();
        q.findViewById(R.id.layout_selected_image).performClick();
        Intent image = nextStarted(q);
        q.findViewById(R.id.layout_selected_voice).performClick();
        Intent voice = nextStarted(q);
        assertEquals(ContentActivity.class.getName(), image.getComponent().getClassName());
        assertEquals(Const.ContentType.IMAGE, image.getIntExtra(Const.ExtraKeys.CONTENT_TYPE, 0));
        assertEquals(Const.ContentType.VOICE, voice.getIntExtra(Const.ExtraKeys.CONTENT_TYPE, 0));

        ContentActivity shown = start(ContentActivity.class, image);
        // 3 is the intrinsic width expected of the photo that takePhoto attaches, which shows that
        // the real file was decoded.
        assertEquals(3, ((ImageView) shown.findViewById(R.id.img_content)).getDrawable().getIntrinsicWidth());
        assertEquals(View.GONE, shown.findViewById(R.id.video_content).getVisibility());

        Uri recorded = voice.getParcelableExtra(Const.ExtraKeys.CONTENT);
        // Without media info for this data source, the shadow player cannot prepare; 3000 ms is
        // the duration and 0 the preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context(), recorded), new ShadowMediaPlayer.MediaInfo(3000, 0));
        ContentActivity played = start(ContentActivity.class, voice);
        // player is a private field, read by reflection to ask whether playback started.
        Field player = ContentActivity.class.getDeclaredField("player");
        player.setAccessible(true);
        assertTrue(((MediaPlayer) player.get(played)).isPlaying());
    }

    /** A video content plays in video_content, the image hidden. */
    @Test
    public void playsAVideo() {
        // Only the URI handed to the view and its play state are checked here.
        Uri video = Uri.fromFile(new File(context().getExternalFilesDir(null), "clip.mp4"));
        ContentActivity a = start(ContentActivity.class, new Intent(context(), ContentActivity.class)
                .putExtra(Const.ExtraKeys.CONTENT_TYPE, Const.ContentType.VIDEO).putExtra(Const.ExtraKeys.CONTENT, video));
        VideoView view = a.findViewById(R.id.video_content);
        assertEquals(video.toString(), shadowOf(view).getVideoURIString());
        assertTrue(view.isPlaying());
        assertEquals(View.GONE, a.findViewById(R.id.img_content).getVisibility());
    }
}
