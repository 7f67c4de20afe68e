package mivanor;

/**
 * Event receiver handed to Engine's constructor or Mivanor.newEngine.
 */
public interface EventSink {
    void onEvent(String event);
}
