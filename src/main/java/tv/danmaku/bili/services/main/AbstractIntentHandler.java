/*
 * Base for intent handlers that fixes the action string once at construction and hands it back
 * unchanged from getAction.
 */
package tv.danmaku.bili.services.main;

public abstract class AbstractIntentHandler implements IntentHandler {
    private final String mAction;

    public AbstractIntentHandler(String action) {
        super();
        mAction = action;
    }

    @Override
    public String getAction() {
        return mAction;
    }
}
