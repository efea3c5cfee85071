package de.velvonia.mgr;

/**
 * Where the checksum a download was verified against came from.
 */
public enum ChecksumSource {

    /**
     * The user entered the checksum and the repository publishes none for this artifact.
     */
    USER_SUPPLIED,

    /**
     * The repository publishes a checksum; the download was verified against it and nothing else.
     */
    REPOSITORY,

    /**
     * The user entered the checksum and the repository published the same one.
     */
    USER_SUPPLIED_CONFIRMED_BY_REPOSITORY
}
