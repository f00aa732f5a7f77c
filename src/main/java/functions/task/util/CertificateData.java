package functions.task.util;

/**
 * The server certificate that HTTPS requests are pinned to. The tree holds it blanked, as the
 * other secrets of this library; nothing is put in its place.
 */
class CertificateData {
    static final String CERTIFICATE = "";
}
