package am.video.alldownloader.extractor.exceptions;

/**
 * Thrown when a site's answer cannot be read as video data: a status other than 200, or a page
 * that lacks the expected markup.
 */
public class ExtractionException extends Exception {

    public ExtractionException(String message) {
        super(message);
    }
}
