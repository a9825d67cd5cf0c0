package lib.util;

/**
 * The profile store's codec. The store only constructs it and encodes nothing through it, so it
 * holds no members.
 */
public final class Codec {
}
