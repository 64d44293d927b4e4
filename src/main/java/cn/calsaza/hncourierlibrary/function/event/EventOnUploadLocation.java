package cn.calsaza.hncourierlibrary.function.event;

/**
 * A tick of the location upload.
 */
public class EventOnUploadLocation {
}
