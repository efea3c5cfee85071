package de.velvonia.mgr;

/**
 * Where a resolved checksum came from.
 *
 * @see DriverResolution
 * @see RepositoryDownloader#resolve
 */
public enum ChecksumSource {

	/** Entered by the user, nothing found to compare it against. */
	USER_SUPPLIED,

	/** Published by the repository. */
	REPOSITORY,

	/** Entered by the user <b>and</b> confirmed by the repository. */
	USER_SUPPLIED_CONFIRMED_BY_REPOSITORY;
}
