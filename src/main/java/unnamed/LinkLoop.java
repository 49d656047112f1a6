package unnamed;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import my.mivevex.session.LinkService;

/**
 * The body of the "mivevex-link" thread: runs the streamer's ADB transport until it ends. A link
 * that fails while still running puts the error in the snapshot; either way the service is then
 * taken down on the main thread, unless it already dropped this link.
 */
public final class LinkLoop implements Function0<Unit> {
    public final VideoStreamer streamer;
    public final LinkService service;

    // kind 0 is the only form.
    public LinkLoop(VideoStreamer streamer, LinkService service, int kind) {
        this.streamer = streamer;
        this.service = service;
    }

    @Override
    public Unit invoke() {
        try {
            streamer.adbConnection.run();
        } catch (Exception e) {
            if (streamer.running) {
                AppStorage.INSTANCE.log("car link ended: " + e);
                AppStorage.INSTANCE.post(new StateUpdateFunction(7, e));
            }
        }
        streamer.mainHandler.post(() -> {
            if (service.link == streamer) service.teardown();
        });
        return Unit.INSTANCE;
    }
}
