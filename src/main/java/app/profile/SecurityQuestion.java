/*
 * Holds a question and its answer exactly as given to the constructor; no setters exist, so
 * neither changes afterwards.
 */
package app.profile;

/**
 * Class to hold security question object
 */
public final class SecurityQuestion {
    private String question;
    private String answer;

    public SecurityQuestion(String question, String answer) {
        this.question = question;
        this.answer = answer;
    }

    public String getAnswer() {
        return answer;
    }

    public String getQuestion() {
        return question;
    }
}
