/*
 * Runs the webview side of a PRP1 login on top of FHIS2ActionActivity and reports to
 * PRP1Authenticator only through EventCenter broadcasts. With action "lookup" it checks the first
 * page against the given regexes and broadcasts a LookupResultEvent; other pages go to the base
 * class. When scripts finish it broadcasts a display event, and the final outcome goes out as a
 * WebviewStatusEvent.
 */
package com.sollevel.auth.prp;

import app.events2.EventCenter;
import app.util.Logger;

import com.sollevel.auth.fhis2.FHIS2ActionActivity;
import com.sollevel.auth.fhis2.ProbeResult;

import java.util.regex.Pattern;

/**
 * Webview activity that performs the PRP1 lookup and login.
 *
 */
public class PRP1LoginActivity extends FHIS2ActionActivity
{
    @Override
    protected String getTag() {
        return "SMC.PRP1LoginActivity";
    }

    @Override
    protected synchronized void broadcastStatusEvent(boolean success, int statusCode, ProbeResult probeResult) {
        // Broadcast the event
        try {
            PRP1Authenticator.WebviewStatusEvent event = new PRP1Authenticator.WebviewStatusEvent(success, statusCode, probeResult);
            EventCenter.getInstance().broadcast(event);
        } catch (Exception ex) {
            Logger.e(getTag(), ex.getMessage());
        }
    }

    @Override
    protected synchronized void performFailedActions(int failureCode) {
        Logger.i(getTag(), "Received PRP failure");
        int errorCode;
        // Codes 27012, 27013 and 27014 pass through unchanged; any other code, for example 27000,
        // is reported as 28001.
        switch (failureCode) {
            case 27012:
                errorCode = 27012;
                break;
            case 27013:
                errorCode = 27013;
                break;
            case 27014:
                errorCode = 27014;
                break;
            default:
                errorCode = 28001;
        }
        notifyActionsComplete(false, errorCode, getInfo());
    }

    @Override
    protected synchronized void performConnectedActions() {
        int connectCode;
        // A null pageState means the connection came before any page actions ran, so it is
        // reported as 28052 instead of 28051.
        if (pageState == null) {
            Logger.i(getTag(), "Connected before executing actions!");
            connectCode = 28052;
        } else {
            Logger.i(getTag(), String.format("Connection success with %s config", config.keyType.toString().toLowerCase()));
            connectCode = 28051;
        }
        notifyActionsComplete(true, connectCode, getInfo());
    }

    @Override
    protected synchronized void processPage(String pageContent) {
        // Regex matching runs only on page 1 of a lookup; later pages and all login pages go to
        // the base class.
        if (getCurrentPageNumber(pageContent) == 1 && action.equals("lookup")) {
            // Try to locate a matching config by regex.
            matchRegexes(pageContent);
        } else {
            // FHIS2ActionActivity handles processing the page.
            super.processPage(pageContent);
        }
    }

    @Override
    protected synchronized void onJSScriptsFinished() {
        // Finished loading, and scripts are done loading as well
        Logger.i(getTag(), "Action completion received from JS!");
        moveTaskToFront();
        // Display state 1 is what LoginState turns into the move to WebviewDisplayState.
        PRP1Authenticator.WebviewDisplayEvent displayEvent = new PRP1Authenticator.WebviewDisplayEvent(1);
        EventCenter.getInstance().broadcast(displayEvent);
    }

    /**
     * The first regex that find() locates anywhere in the page wins, in list order, and a regex
     * that throws is logged and skipped. A result is always broadcast, null when nothing matched,
     * so LookupState falls back to the wildcard config.
     */
    private void matchRegexes(String pageContent) {
        String match = null;
        if (regexes != null && regexes.size() > 0) {
            for (String regex : regexes) {
                try {
                    if (Pattern.compile(regex).matcher(pageContent).find()) {
                        match = regex;
                        break;
                    }
                } catch (Exception ex) {
                    Logger.e(getTag(), ex.getMessage());
                }
            }

        }
        PRP1Authenticator.LookupResultEvent event = new PRP1Authenticator.LookupResultEvent(match);
        EventCenter.getInstance().broadcast(event);
    }
}
