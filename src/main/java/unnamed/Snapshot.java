/*
 * Immutable value holding one view of session state: phase, accessory and host ids, car identity,
 * a channel list, capture and video settings, frame and touch counters, encoder, audio and mic
 * status, and an error string. Both constructors, and copy before it builds, run the null checks
 * on every reference field. Updates go through the static copy, which mixes an old snapshot with
 * new values under a bit mask. The four-argument constructor builds a starting snapshot filled
 * with empty defaults. equals, hashCode and toString cover all 23 fields.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Snapshot {
    /**
     * phase is compared by reference in equals, so it must be one shared constant such as
     * AppPhase.IDLE or AppPhase.CAR_INFO.
     */
    public final AppPhase phase;
    public final String accessory, hostId, carName, carBrand, carModel;
    /**
     * A raw List stored as passed and compared with Checks.areEqual, so its elements take part in
     * equality and hashing. The four-argument constructor uses Collections.emptyList, which is
     * immutable.
     */
    public final List channels;
    public final String capture, videoSize;
    public final boolean pullMode;
    /**
     * startedAt is fixed when the first snapshot is built: copy always carries it over from the
     * source snapshot. The other counters are replaced unless their keep bit is set.
     */
    public final long startedAt, framesSent, frameRequests, emptyReplies, touches;
    public final String lastTouch;
    /**
     * encoderRestarts, carFps and micLevel are mixed into hashCode through HashMix.mix, not
     * through a plain hash call.
     */
    public final int encoderRestarts, carFps;
    public final String aaState, audioOut, micState;
    public final int micLevel;
    public final String error;

    /**
     * Each of the 14 reference parameters must be non-null or construction fails in
     * Checks.checkNotNull before any field is set. The primitive fields take any value.
     */
    public Snapshot(AppPhase phase, String accessory, String hostId, String carName, String carBrand, String carModel, List channels, String capture, String videoSize, boolean pullMode, long startedAt, long framesSent, long frameRequests, long emptyReplies, long touches, String lastTouch, int encoderRestarts, int carFps, String aaState, String audioOut, String micState, int micLevel, String error) {
        Checks.checkNotNull(phase, "phase");
        Checks.checkNotNull(accessory, "accessory");
        Checks.checkNotNull(hostId, "hostId");
        Checks.checkNotNull(carName, "carName");
        Checks.checkNotNull(carBrand, "carBrand");
        Checks.checkNotNull(carModel, "carModel");
        Checks.checkNotNull(channels, "channels");
        Checks.checkNotNull(capture, "capture");
        Checks.checkNotNull(videoSize, "videoSize");
        Checks.checkNotNull(lastTouch, "lastTouch");
        Checks.checkNotNull(aaState, "aaState");
        Checks.checkNotNull(audioOut, "audioOut");
        Checks.checkNotNull(micState, "micState");
        Checks.checkNotNull(error, "error");
        this.phase = phase;
        this.accessory = accessory;
        this.hostId = hostId;
        this.carName = carName;
        this.carBrand = carBrand;
        this.carModel = carModel;
        this.channels = channels;
        this.capture = capture;
        this.videoSize = videoSize;
        this.pullMode = pullMode;
        this.startedAt = startedAt;
        this.framesSent = framesSent;
        this.frameRequests = frameRequests;
        this.emptyReplies = emptyReplies;
        this.touches = touches;
        this.lastTouch = lastTouch;
        this.encoderRestarts = encoderRestarts;
        this.carFps = carFps;
        this.aaState = aaState;
        this.audioOut = audioOut;
        this.micState = micState;
        this.micLevel = micLevel;
        this.error = error;
    }

    // A set bit in keepMask keeps the snapshot's own value for that field; accessory and startedAt are always kept
    public static Snapshot copy(final Snapshot snapshot, final AppPhase phase, final String hostId, final String carName, final String carBrand, final String carModel, final ArrayList channels, final String capture, final String videoSize, final boolean pullMode, final long framesSent, final long frameRequests, final long emptyReplies, final long touches, final String lastTouch, final int encoderRestarts, final int carFps, final String aaState, final String audioOut, final String micState, final int micLevel, final String error, final int keepMask) {
        // Bit positions follow the parameter order of the full constructor, from 0x1 for phase to
        // 0x400000 for error. 0x2 (accessory) and 0x400 (startedAt) have no parameter here,
        // because those fields are always copied. Example: mask 0x7FFFC6 takes new phase, carName,
        // carBrand and carModel and keeps everything else. A null passed for a field whose keep
        // bit is clear fails the checks below.
        final AppPhase newPhase = (keepMask & 1) != 0 ? snapshot.phase : phase;
        final String newAccessory = snapshot.accessory;
        final String newHostId = (keepMask & 4) != 0 ? snapshot.hostId : hostId;
        final String newCarName = (keepMask & 8) != 0 ? snapshot.carName : carName;
        final String newCarBrand = (keepMask & 0x10) != 0 ? snapshot.carBrand : carBrand;
        final String newCarModel = (keepMask & 0x20) != 0 ? snapshot.carModel : carModel;
        final List newChannels = (keepMask & 0x40) != 0 ? snapshot.channels : channels;
        final String newCapture = (keepMask & 0x80) != 0 ? snapshot.capture : capture;
        final String newVideoSize = (keepMask & 0x100) != 0 ? snapshot.videoSize : videoSize;
        final boolean newPullMode = (keepMask & 0x200) != 0 ? snapshot.pullMode : pullMode;
        final long newStartedAt = snapshot.startedAt;
        final long newFramesSent = (keepMask & 0x800) != 0 ? snapshot.framesSent : framesSent;
        final long newFrameRequests = (keepMask & 0x1000) != 0 ? snapshot.frameRequests : frameRequests;
        final long newEmptyReplies = (keepMask & 0x2000) != 0 ? snapshot.emptyReplies : emptyReplies;
        final long newTouches = (keepMask & 0x4000) != 0 ? snapshot.touches : touches;
        final String newLastTouch = (keepMask & 0x8000) != 0 ? snapshot.lastTouch : lastTouch;
        final int newEncoderRestarts = (keepMask & 0x10000) != 0 ? snapshot.encoderRestarts : encoderRestarts;
        final int newCarFps = (keepMask & 0x20000) != 0 ? snapshot.carFps : carFps;
        final String newAaState = (keepMask & 0x40000) != 0 ? snapshot.aaState : aaState;
        final String newAudioOut = (keepMask & 0x80000) != 0 ? snapshot.audioOut : audioOut;
        final String newMicState = (keepMask & 0x100000) != 0 ? snapshot.micState : micState;
        final int newMicLevel = (keepMask & 0x200000) != 0 ? snapshot.micLevel : micLevel;
        final String newError = (keepMask & 0x400000) != 0 ? snapshot.error : error;
        // The checks run on the merged values, so a null is rejected only if it would end up in
        // the new snapshot; a null whose keep bit is set is never looked at.
        Checks.checkNotNull(newPhase, "phase");
        Checks.checkNotNull(newAccessory, "accessory");
        Checks.checkNotNull(newHostId, "hostId");
        Checks.checkNotNull(newCarName, "carName");
        Checks.checkNotNull(newCarBrand, "carBrand");
        Checks.checkNotNull(newCarModel, "carModel");
        Checks.checkNotNull(newChannels, "channels");
        Checks.checkNotNull(newCapture, "capture");
        Checks.checkNotNull(newVideoSize, "videoSize");
        Checks.checkNotNull(newLastTouch, "lastTouch");
        Checks.checkNotNull(newAaState, "aaState");
        Checks.checkNotNull(newAudioOut, "audioOut");
        Checks.checkNotNull(newMicState, "micState");
        Checks.checkNotNull(newError, "error");
        return new Snapshot(newPhase, newAccessory, newHostId, newCarName, newCarBrand, newCarModel, newChannels, newCapture, newVideoSize, newPullMode, newStartedAt, newFramesSent, newFrameRequests, newEmptyReplies, newTouches, newLastTouch, newEncoderRestarts, newCarFps, newAaState, newAudioOut, newMicState, newMicLevel, newError);
    }

    @Override
    public final boolean equals(final Object other) {
        // Identity is the fast path. Anything that is not a Snapshot is unequal, including null.
        if (this == other) return true;
        else if (!(other instanceof Snapshot)) return false;
        else {
            // Fields are compared in declaration order, and the first difference returns false.
            // Phase uses reference comparison, the other references use Checks.areEqual, and
            // primitives use ==.
            final Snapshot snapshot = (Snapshot) other;
            if (this.phase != snapshot.phase) return false;
            else if (!Checks.areEqual(this.accessory, snapshot.accessory)) return false;
            else if (!Checks.areEqual(this.hostId, snapshot.hostId)) return false;
            else if (!Checks.areEqual(this.carName, snapshot.carName)) return false;
            else if (!Checks.areEqual(this.carBrand, snapshot.carBrand)) return false;
            else if (!Checks.areEqual(this.carModel, snapshot.carModel)) return false;
            else if (!Checks.areEqual(this.channels, snapshot.channels)) return false;
            else if (!Checks.areEqual(this.capture, snapshot.capture)) return false;
            else if (!Checks.areEqual(this.videoSize, snapshot.videoSize)) return false;
            else if (this.pullMode != snapshot.pullMode) return false;
            else if (this.startedAt != snapshot.startedAt) return false;
            else if (this.framesSent != snapshot.framesSent) return false;
            else if (this.frameRequests != snapshot.frameRequests) return false;
            else if (this.emptyReplies != snapshot.emptyReplies) return false;
            else if (this.touches != snapshot.touches) return false;
            else if (!Checks.areEqual(this.lastTouch, snapshot.lastTouch)) return false;
            else if (this.encoderRestarts != snapshot.encoderRestarts) return false;
            else if (this.carFps != snapshot.carFps) return false;
            else if (!Checks.areEqual(this.aaState, snapshot.aaState)) return false;
            else if (!Checks.areEqual(this.audioOut, snapshot.audioOut)) return false;
            else if (!Checks.areEqual(this.micState, snapshot.micState)) return false;
            else if (this.micLevel != snapshot.micLevel) return false;
            else if (!Checks.areEqual(this.error, snapshot.error)) return false;
            else return true;
        }
    }

    @Override
    public final int hashCode() {
        // Each field is folded in declaration order as (fieldHash + result) * 31, and error is
        // added last without a final multiply. Reference fields are dereferenced directly, which
        // relies on the constructors' non-null checks.
        int result = this.phase.hashCode() * 31;
        result = (this.accessory.hashCode() + result) * 31;
        result = (this.hostId.hashCode() + result) * 31;
        result = (this.carName.hashCode() + result) * 31;
        result = (this.carBrand.hashCode() + result) * 31;
        result = (this.carModel.hashCode() + result) * 31;
        result = (this.channels.hashCode() + result) * 31;
        result = (this.capture.hashCode() + result) * 31;
        result = (this.videoSize.hashCode() + result) * 31;
        result = (java.lang.Boolean.hashCode(this.pullMode) + result) * 31;
        result = (java.lang.Long.hashCode(this.startedAt) + result) * 31;
        result = (java.lang.Long.hashCode(this.framesSent) + result) * 31;
        result = (java.lang.Long.hashCode(this.frameRequests) + result) * 31;
        result = (java.lang.Long.hashCode(this.emptyReplies) + result) * 31;
        result = (java.lang.Long.hashCode(this.touches) + result) * 31;
        result = (this.lastTouch.hashCode() + result) * 31;
        result = HashMix.mix(this.encoderRestarts, result, 31);
        result = HashMix.mix(this.carFps, result, 31);
        result = (this.aaState.hashCode() + result) * 31;
        result = (this.audioOut.hashCode() + result) * 31;
        result = (this.micState.hashCode() + result) * 31;
        result = HashMix.mix(this.micLevel, result, 31);
        return this.error.hashCode() + result;
    }

    @Override
    public final String toString() {
        // Renders every field as name=value in declaration order inside "Snapshot(...)", with the
        // channel list printed through its own toString.
        return "Snapshot(phase=" + this.phase + ", accessory=" + this.accessory + ", hostId=" + this.hostId + ", carName=" + this.carName + ", carBrand=" + this.carBrand + ", carModel=" + this.carModel + ", channels=" + this.channels + ", capture=" + this.capture + ", videoSize=" + this.videoSize + ", pullMode=" + this.pullMode + ", startedAt=" + this.startedAt + ", framesSent=" + this.framesSent + ", frameRequests=" + this.frameRequests + ", emptyReplies=" + this.emptyReplies + ", touches=" + this.touches + ", lastTouch=" + this.lastTouch + ", encoderRestarts=" + this.encoderRestarts + ", carFps=" + this.carFps + ", aaState=" + this.aaState + ", audioOut=" + this.audioOut + ", micState=" + this.micState + ", micLevel=" + this.micLevel + ", error=" + this.error + ')';
    }

    // Set bits in skipFields use the defaults for phase, accessory and startedAt
    public Snapshot(AppPhase appPhase, String accessoryLabel, long startedAt, int skipFields) {
        // Every other field starts empty: "" strings, an empty list, zero counters, and pullMode
        // true. The skipFields bits match copy's mask: 0x1 gives phase IDLE, 0x2 gives accessory
        // "", and 0x400 gives startedAt 0.
        this((skipFields & 1) != 0 ? AppPhase.IDLE : appPhase, (skipFields & 2) != 0 ? "" : accessoryLabel, "", "", "", "", Collections.emptyList(), "", "", true, (skipFields & 0x400) != 0 ? 0L : startedAt, 0L, 0L, 0L, 0L, "", 0, 0, "", "", "", 0, "");
    }
}
