package unnamed;

/** Where the link stands, in the order a session goes through. */
public enum AppPhase {
    IDLE, CABLE, HANDSHAKE, CAR_INFO, VIDEO, ERROR, ENDED
}
