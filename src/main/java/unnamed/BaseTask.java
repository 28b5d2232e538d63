package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * A job over the server or a peer link. Run on its own thread, it becomes the current task,
 * sends, gets the reader's messages, shows its progress on the status screen until it is done
 * or aborted, and then ends with command 1 (done) or 3 (failed); a cancel gives command 2.
 */
public abstract class BaseTask implements Runnable, CommandListener {

    private static final Command CANCEL = new Command("Cancel", Command.CANCEL, 2);

    private final boolean cancellable;
    private final boolean showProgress;

    protected BaseTask(boolean cancellable, boolean showProgress) {
        this.cancellable = cancellable;
        this.showProgress = showProgress;
    }

    protected abstract void sendRequest();

    protected abstract boolean handleMessage(Message message);

    public abstract boolean isDone();

    public abstract boolean isAborted();

    public abstract int getProgress();

    public abstract void handleCommand(int id);

    public final void run() {
        // As the current task it gets the messages the readers hand on, as Channel.run does.
        App.currentTask = this;
        Status.setText("0%");
        if (cancellable) {
            Status.form.addCommand(CANCEL);
            Status.form.setCommandListener(this);
        }
        Status.setVisible(showProgress);
        ErrorException error = null;
        try {
            sendRequest();
            // Polls every 250 ms, showing the progress as a percentage, until done or aborted.
            while (!isDone() && !isAborted()) {
                Status.setText(getProgress() + "%");
                Thread.sleep(250L);
            }
        } catch (Exception e) {
            Log.write("task: " + e);
            if (e instanceof ErrorException) {
                error = (ErrorException) e;
            }
        }
        // Cleared only if no later task has taken its place.
        if (App.currentTask == this) {
            App.currentTask = null;
        }
        Status.form.removeCommand(CANCEL);
        Status.hide();
        boolean done = isDone();
        // On abort or failure dispatch 19 comes before handleCommand(3).
        if (!done) {
            UiDispatcher.dispatch(19, null);
        }
        handleCommand(done ? 1 : 3);
        // Shown last, after the status screen is hidden, so nothing covers it.
        if (error != null) {
            ErrorException.showError(error);
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Cancel is the only command added to the status form, so any command here counts as a
        // cancel.
        handleCommand(2);
    }
}
