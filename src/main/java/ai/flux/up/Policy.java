package ai.flux.up;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

final class Policy {
    /**
     * Documents, source code and PNG/JPEG/WebP. Secret configurations (.env, keys, certificates,
     * key stores, ssh keys) and every other type are not on the list, so they are refused.
     */
    private static final Set<String> ATTACHMENTS = new HashSet<>(Arrays.asList(
        "txt", "md", "pdf", "doc", "docx", "odt", "rtf", "csv", "tsv", "xls", "xlsx", "ods", "ppt", "pptx", "json", "xml", "html", "htm",
        "java", "kt", "py", "js", "ts", "c", "h", "cpp", "hpp", "cs", "go", "rs", "rb", "php", "swift", "sh", "sql", "css",
        "png", "jpg", "jpeg", "webp"));

    private Policy() {}

    /**
     * The normalised https://host[:port] origin: trimmed, lower-case host, no trailing slash.
     * Throws with a message the server dialog shows for anything else.
     */
    static String origin(String value) {
        URI uri;
        try { uri = new URI(value == null ? "" : value.trim()); } catch (URISyntaxException error) { throw new IllegalArgumentException("Некорректный адрес сервера"); }
        if (!"https".equalsIgnoreCase(uri.getScheme())) throw new IllegalArgumentException("Адрес сервера должен начинаться с https://");
        if (uri.getHost() == null) throw new IllegalArgumentException("В адресе сервера нет хоста");
        if (uri.getRawUserInfo() != null) throw new IllegalArgumentException("Адрес сервера не должен содержать логин или пароль");
        String path = uri.getRawPath();
        if ((path != null && !path.isEmpty() && !path.equals("/")) || uri.getRawQuery() != null || uri.getRawFragment() != null) {
            throw new IllegalArgumentException("Укажите только https://host[:port] без пути и параметров");
        }
        return "https://" + uri.getHost().toLowerCase(Locale.ROOT) + (uri.getPort() == -1 ? "" : ":" + uri.getPort());
    }

    /** Only https: links with a host are opened outside the app. */
    static boolean external(String url) {
        if (url == null) return false;
        try {
            URI uri = new URI(url.trim());
            return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null;
        } catch (URISyntaxException error) { return false; }
    }

    static boolean attachment(String name) {
        if (name == null) return false;
        int dot = name.lastIndexOf('.');
        return dot > 0 && ATTACHMENTS.contains(name.substring(dot + 1).toLowerCase(Locale.ROOT));
    }
}
