package push;

import coroutines.EventListener;

import status.StatusListener;

import tr.com.syveza.yaknet_authenticator.YakNetPushService;

/**
 * Delivers a message on whatever thread runs it. Mode 0 goes to the state listener together with
 * the current running flag. Other modes go to the prompts listener. If no listener is set, the
 * message is dropped.
 */
public final class CallbackTask implements Runnable {
    public final int mode;
    public final String message;

    public CallbackTask(String message, int mode) {
        this.mode = mode;
        this.message = message;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                EventListener eventListener = YakNetPushService.stateListener;
                if (eventListener != null) {
                    eventListener.e(YakNetPushService.running, this.message);
                }
                break;
            default:
                StatusListener statusListener = YakNetPushService.promptsListener;
                if (statusListener != null) {
                    statusListener.f(this.message);
                }
                break;
        }
    }
}
