/*
 * Checks how UIActionParser reads an action link: the word after the scheme picks the
 * UIActionType, and each "||"-separated key=value pair becomes a parameter read back by its key. A
 * type it does not know gives NONE, and a link with only a single "|" keeps its type but yields no
 * url parameter.
 */
package com.melvarex.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Action links ("mozzo://type||key=value") as the kiosk's entries and links carry them.
 */
public class UIActionParserTest {

    @Test
    public void linkBecomesActionWithItsParameters() {
        // The link's "url" key is read back as "action_url", while other keys such as "title" keep
        // their own names.
        UIAction action = UIActionParser.parseUIAction("mozzo://openWebPageInternally||url=https://kiosk.example/page?a=1||title=News");
        assertEquals(UIAction.UIActionType.OPEN_WEB_PAGE_INTERNALLY, action.getActionType());
        assertEquals("https://kiosk.example/page?a=1", action.getParameterValue("action_url"));
        assertEquals("News", action.getParameterValue("title"));
        // A page URL whose own query names a return URL keeps it whole.
        UIAction login = UIActionParser.parseUIAction("mozzo://openWebPageInternally||url=https://kiosk.example/login?returnurl=https://kiosk.example/page");
        assertEquals("https://kiosk.example/login?returnurl=https://kiosk.example/page", login.getParameterValue("action_url"));

        UIAction mail = UIActionParser.parseUIAction("mozzo://sendMail||to=editor@kiosk.example");
        assertEquals(UIAction.UIActionType.SEND_MAIL, mail.getActionType());
        assertEquals("editor@kiosk.example", mail.getParameterValue("to"));

        UIAction rubric = UIActionParser.parseUIAction("mozzo://openRubricView||rubricId=lessons");
        assertEquals(UIAction.UIActionType.OPEN_RUBRIC_VIEW, rubric.getActionType());
        assertEquals("lessons", rubric.getParameterValue("rubricId"));
    }

    @Test
    public void malformedLinkDoesNothing() {
        // An unrecognized type name yields NONE rather than failing.
        assertEquals(UIAction.UIActionType.NONE, UIActionParser.parseUIAction("mozzo://playSomethingElse||url=x").getActionType());
        // With a single "|" the type is still recognized, but no parameter is split off, so
        // action_url is null.
        UIAction action = UIActionParser.parseUIAction("mozzo://openWebPageExternally|url=https://kiosk.example");
        assertEquals(UIAction.UIActionType.OPEN_WEB_PAGE_EXTERNALLY, action.getActionType());
        assertNull(action.getParameterValue("action_url"));
    }
}
