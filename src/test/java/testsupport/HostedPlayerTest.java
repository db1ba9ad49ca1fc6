package testsupport;

import android.content.Context;
import android.widget.FrameLayout;

import com.alvilin.plugincenter.player.AbstractTVPlayer;
import com.alvilin.plugincenter.player.impls.SuperTVPlayer;
import com.alvilin.plugincenter.player.impls.carousel.factory.PlayBillFactory;
import com.alvilin.plugincenter.player.impls.qqliveplayer.QQLivePlayer;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * The host's setup: a container, SuperTVPlayer with the recorder as its listeners, no online
 * parameters, server addresses at the stub, and streams that prepare at once with a 640x480 video.
 */
public abstract class HostedPlayerTest {
    /** Channel 1's programs are 20 minutes long at the stub. */
    protected static final long PROGRAM_MS = 20 * 60 * 1000L;
    private static final Pattern PLAY_BILL_TIME = Pattern.compile("^/playbill\\?.*time=(\\d+)");

    protected final Context context = RuntimeEnvironment.getApplication();
    protected final StubServer stub = Host.stub();
    protected final Recorder host = new Recorder();
    protected final FrameLayout container = new FrameLayout(context);
    protected SuperTVPlayer player;

    @Before
    public void setUpHost() {
        AbstractTVPlayer.setOnlineParams(null);
        PlayBillFactory.setServerUrl(stub.url("/playbill"));
        QQLivePlayer.setLiveUrlServer(stub.url("/liveurl"));
        Host.prepareStreams(0, 640, 480);
        player = new SuperTVPlayer(context);
        player.setVideoViewContainer(container);
        host.attach(player);
    }

    /** The time the last play bill was fetched for: its first program is the one on air then. */
    protected long playBillTime() {
        List<String> requests = stub.requests();
        for (int i = requests.size() - 1; i >= 0; i--) {
            Matcher time = PLAY_BILL_TIME.matcher(requests.get(i));
            if (time.find()) {
                return Long.parseLong(time.group(1));
            }
        }
        throw new AssertionError("no play bill was fetched");
    }

    @After
    public void tearDownHost() {
        player.release();
        Host.idle();
    }
}
