package de.velvonia.mgr.iris;

/**
 * One hit of an Atelier search: the class member (or {@code null}), the line ({@code -1} when unknown) and the text.
 */
public final class SearchMatch {

    private final String member;
    private final int line;
    private final String text;

    SearchMatch(String member, int line, String text) {
        this.member = member;
        this.line = line;
        this.text = text;
    }

    public final String getMember() {
        return member;
    }

    public final int getLine() {
        return line;
    }

    public final String getText() {
        return text;
    }
}
