package de.velvonia.mgr;

/**
 * Where the credentials come from, in the order in which they are tried.
 */
enum CredentialSource
{
    /** The password the user has entered in this session. */
    REMEMBERED,
    /** Whatever the default authenticator supplies. */
    CONFIGURED,
    /** The user, through the credential prompt. */
    ASK
}
