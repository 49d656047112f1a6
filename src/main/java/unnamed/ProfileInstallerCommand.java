package unnamed;

/** The Unit value under another name, the car link's packet helpers and the head unit server connection. */
public final class ProfileInstallerCommand {
}
