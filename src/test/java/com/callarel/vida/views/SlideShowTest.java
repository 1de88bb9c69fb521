package com.callarel.vida.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.callarel.vida.VidaApp;
import com.callarel.vida.v2.model.Photo;
import com.callarel.vida.v2.model.Picture;
import com.callarel.vida.v2.model.Story;
import com.callarel.vida.v2.model.User;
import com.callarel.vida.view.slideshow.SlideShowDefaults;
import com.callarel.vida.view.slideshow.SlideShowManager;
import com.callarel.vida.view.slideshow.core.Painter;
import com.callarel.vida.view.slideshow.core.StateMachine;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The story slideshow: its slides, and the state machine that plays them frame by frame. */
@RunWith(RobolectricTestRunner.class)
public class SlideShowTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<Integer> messages = new ArrayList<Integer>();

    /** Renders frames until the slideshow sends a message, and returns its code. */
    private int playUntilMessage(Painter painter) {
        int before = messages.size();
        for (int frame = 0; frame < 2000 && messages.size() == before; frame++) {
            StateMachine.getInstance().render(painter);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(before + 1, messages.size());
        return messages.get(before);
    }

    @Test
    public void slidesPlayThroughTheirStatesToTheEnd() throws Exception {
        SlideShowManager manager = SlideShowManager.getInstance();
        manager.reset();
        manager.setViewSize(480, 800);
        manager.setHandler(new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                messages.add(msg.what);
                return true;
            }
        }));

        Story story = new Story();
        story.name = "Trip";
        story.description = "Two days by the sea";
        story.user = new User();
        story.user.name = "Ann";
        Photo photo = new Photo();
        photo.photoId = 5;
        photo.activityType = 1;
        photo.createdAt = new Date(1400000000000L);
        photo.picture = new Picture();
        photo.picture.largeUrl = "http://img.example/5.jpg";
        story.photos.add(photo);
        manager.setStory(story);
        manager.addStoryItem(story);
        manager.addPhotoItems(story);

        // The opening slide, a date slide, then the photo, whose picture is still to load.
        assertEquals(3, manager.getItems().size());
        assertEquals("Trip—Ann", manager.getItem(0).getTitle());
        assertEquals(1, manager.getItem(1).getType());
        assertEquals(2, manager.getItem(2).getType());
        assertEquals("[http://img.example/5.jpg]", manager.getPreloadUrls().toString());
        assertEquals(2, manager.indexOfPhoto(5));

        File file = folder.newFile("5.png");
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        manager.onPhotoLoaded("http://img.example/5.jpg", file);
        // Fitted to the view's width.
        assertEquals(360, manager.getItem(2).getImageHeight());

        Painter painter = Painter.getInstance();
        painter.setCanvas(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
        StateMachine machine = StateMachine.getInstance();

        // Text slides fade in and out, then ask for the next frame.
        machine.switchState(StateMachine.SHOW_CONTROL);
        assertEquals(100, playUntilMessage(painter));
        assertEquals(1, manager.getCurrentIndex());
        machine.switchState(StateMachine.SHOW_CONTROL);
        assertEquals(100, playUntilMessage(painter));
        assertEquals(2, manager.getCurrentIndex());

        // A photo: its entry, then the zoom with its info shown (103, centred top), then the
        // shrink with the info hidden (104), then the next frame.
        machine.switchState(StateMachine.SHOW_PROGRESSBAR);
        assertEquals(103, playUntilMessage(painter));
        assertEquals(104, playUntilMessage(painter));
        assertEquals(100, playUntilMessage(painter));
        assertTrue(manager.isAtEnd());
        machine.stop();
    }

    @Test
    public void everyMusicTrackIsAnAsset() throws Exception {
        for (String path : SlideShowDefaults.MUSIC_FILES) {
            // openFd, as the music player uses, needs the clip stored uncompressed.
            assertTrue(path, VidaApp.getInstance().getAssets().openFd(path).getLength() > 0);
        }
    }
}
