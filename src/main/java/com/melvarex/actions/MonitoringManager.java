package com.melvarex.actions;

import android.content.Context;

import com.melvarex.model.GenericConst;
import com.melvarex.utils.WebserviceProxy;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports an event to the kiosk's monitoring service: an unreachable issue file, a billing error
 * or a user's feedback message. The report is sent once, without callback: its answer and its
 * failures are ignored.
 * <p>
 * Request: POST {@code <kiosk>/sendMonitoringMessage} with {@code context} = the
 * {@link MonitoringActionType} name and {@code message} = the text (the file URL, the product id or
 * the user's message).
 */
public class MonitoringManager {

    /**
     * What the monitoring message is about.
     */
    public enum MonitoringActionType {
        /**
         * An issue file answered an HTTP error; the message is the file URL.
         */
        FILE_UNREACHABLE_ERROR,
        /**
         * A negative rating came with a message; the message is the user's text.
         */
        USER_FEEDBACK,
        /**
         * The store has no price for a product; the message is the product id.
         */
        BILLING_ERROR
    }

    /**
     * The service sits beside fetchApplicationData on the kiosk.
     */
    private static final String MONITORING_URL = GenericConst.FETCH_APPLICATION_DATA_URL
            .replace("fetchApplicationData", "sendMonitoringMessage");

    private MonitoringManager() {
    }

    public static void sendMonitoringMessage(Context context, MonitoringActionType actionType, String message) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put(GenericConst.CONTEXT, actionType.name());
        parameters.put(GenericConst.MESSAGE, message == null ? "" : message);

        new WebserviceProxy.WebserviceProxyBuilder(context, MONITORING_URL)
                .withParameters(parameters)
                .build()
                .callWebservice();
    }
}
