package de.velvonia.mgr.querycloud;

import java.util.Locale;

/**
 * Licensing tier of a running query.
 */
public enum Edition {
    FREE("Free"),
    NAMED_USER("Named User"),
    ENTERPRISE("Enterprise");

    private final String label;

    Edition(final String label) {
        this.label = label;
    }

    public final String getLabel() {
        return this.label;
    }

    /**
     * The edition a license resolves to without a token variant: a free-edition
     * license is {@link #FREE}, every other license is {@link #NAMED_USER}.
     */
    public static Edition resolve(final boolean freeEdition) {
        // Equivalent to passing a null variant, so a paid license gives NAMED_USER.
        return resolve(freeEdition, null);
    }

    /**
     * The edition a license resolves to: a free-edition license is
     * {@link #FREE}, a paid token carrying the {@code enterprise} variant
     * (ignoring case and surrounding blanks) is {@link #ENTERPRISE}, every other
     * paid token is {@link #NAMED_USER}.
     */
    public static Edition resolve(final boolean freeEdition, final String tokenVariant) {
        if (freeEdition) {
            return FREE;
        }
        // A null variant is compared as "", which never matches. Lower-casing uses Locale.ROOT so
        // the match does not depend on the default locale. Example: " Enterprise " gives
        // ENTERPRISE.
        if ("enterprise".equals(tokenVariant == null ? "" : tokenVariant.trim().toLowerCase(Locale.ROOT))) {
            return ENTERPRISE;
        }
        return NAMED_USER;
    }
}
