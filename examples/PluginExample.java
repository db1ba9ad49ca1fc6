import android.content.Context;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.alvilin.plugincenter.player.AbstractTVPlayer;
import com.alvilin.plugincenter.player.impls.SuperTVPlayer;
import com.alvilin.plugincenter.player.impls.carousel.factory.PlayBillFactory;
import com.alvilin.plugincenter.player.impls.qqliveplayer.QQLivePlayer;
import com.tencent.qqlive.mediaplayer.surface.SurfaceVideoView;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;
import testsupport.Host;

/**
 * The host TV app's part, under Robolectric: it loads the plug-in's player into a container,
 * hands in its online parameters and listeners, plays each kind of source and prints what comes
 * back. The stub server stands in for the play-bill and live-URL servers.
 * Run: mvn -q test -Dtest=PluginExample
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {
    private int prepared;

    @Test
    public void run() throws Exception {
        try (StubServer stub = StubServer.start()) {
            Context context = RuntimeEnvironment.getApplication();
            PlayBillFactory.setServerUrl(stub.url("/playbill"));
            QQLivePlayer.setLiveUrlServer(stub.url("/liveurl"));
            // the device: every stream prepares at once and shows a 1280x720 video
            Host.prepareStreams(0, 1280, 720);

            FrameLayout container = new FrameLayout(context);
            SuperTVPlayer player = new SuperTVPlayer(context);
            player.setVideoViewContainer(container);
            player.setSurfaceSize(1920, 1080);
            player.setOnPreparedListener(mp -> {
                prepared++;
                System.out.println("  prepared; starting");
                player.start();
            });
            player.setOnErrorListener((mp, what, extra) -> {
                System.out.println("  error " + what);
                return true;
            });
            player.setOnInfoListener((mp, what, extra) -> {
                System.out.println("  info " + what);
                return true;
            });
            player.setOnBufferingUpdateListener((mp, percent) -> System.out.println("  buffering " + percent + "%"));
            player.setOnStateChangeCallback(event -> System.out.println("  statistic " + event.get("event_type")));
            player.setOnEventListener((event, extra) -> System.out.println("  event " + event + (extra == null ? "" : " " + extra)));

            AbstractTVPlayer.setOnlineParams(Collections.singletonMap("tv_player_config", "{\"use_alvilin_player\":1}"));
            play(player, container, "http://127.0.0.1:8080/live.ts");
            play(player, container, "carousel/turnId/cctv/1/3");
            System.out.println("  EPG " + player.getEpg());
            play(player, container, "carousel/turnId/cctv/1/3/qq_live_sid");

            AbstractTVPlayer.setOnlineParams(null); // carousel channels now go through the QQ player
            play(player, container, "carousel/turnId/cctv/2");
            System.out.println("  EPG " + player.getEpg());

            System.out.println("setDataSource {} (a harmless mistake)");
            player.setDataSource(new JSONObject());
            player.release();
            Host.idle();
        }
    }

    private void play(SuperTVPlayer player, FrameLayout container, String url) throws Exception {
        System.out.println("setDataSource " + url);
        int before = prepared;
        player.setDataSource(new JSONObject().put("url", url));
        Host.waitUntil("prepared", () -> prepared > before);
        // the device creates the surface of the view now shown
        View view = container.getChildAt(0);
        Host.surfaceCreated((SurfaceView) (view instanceof SurfaceVideoView
                ? ((SurfaceVideoView) view).getCurrentDisplayView() : view));
        Host.waitUntil("playing", player::isPlaying);
        System.out.println("  playing " + player.getVideoWidth() + "x" + player.getVideoHeight() + " in "
                + view.getClass().getSimpleName());
    }
}
