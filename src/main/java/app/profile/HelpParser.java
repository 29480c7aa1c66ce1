/*
 * Collects the text of every Question and Answer element under Help/HelpItem into one FIFO queue,
 * in document order. A well-formed file therefore yields question, answer, question, answer. Text
 * is taken through getText() when each element closes.
 */
package app.profile;

import java.util.LinkedList;
import java.util.Queue;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses the help XML and reads the questions and answers into a Queue.
 */
public class HelpParser extends XmlParserBase {
    private final String[] questionPath = { "Help", "HelpItem", "Question" };
    private final String[] answerPath = { "Help", "HelpItem", "Answer" };

    /**
     * Shared with getQueAnsQueue. The parser only appends and never clears, so reusing an instance
     * keeps earlier entries.
     */
    public Queue<String> queAnsQueue = new LinkedList<>();

    private String question;
    private String answer;

    public void setFileName(String FileName) {}

    public Queue<String> getQueAnsQueue() {
        return queAnsQueue;
    }

    @Override
    protected boolean processXml(XmlPullParser parser) throws XmlPullParserException {
        switch (parser.getEventType()) {
            case XmlPullParser.START_TAG:
                break;
            case XmlPullParser.END_TAG:
                if (isCurrentPath(questionPath)) {
                    question = getText();
                    queAnsQueue.add(question);
                } else if (isCurrentPath(answerPath)) {
                    answer = getText();
                    queAnsQueue.add(answer);
                }
                break;
        }
        return true;
    }
}
