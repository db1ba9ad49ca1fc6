package testsupport;

import android.content.Context;
import android.widget.FrameLayout;

import com.alvilin.plugincenter.player.AbstractTVPlayer;
import com.alvilin.plugincenter.player.impls.SuperTVPlayer;
import com.alvilin.plugincenter.player.impls.carousel.factory.PlayBillFactory;
import com.alvilin.plugincenter.player.impls.qqliveplayer.QQLivePlayer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * The host's setup: a container, SuperTVPlayer with the recorder as its listeners, no online
 * parameters, server addresses at the stub, and streams that prepare at once with a 640x480 video.
 */
public abstract class HostedPlayerTest {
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

    @After
    public void tearDownHost() {
        player.release();
        Host.idle();
    }
}
