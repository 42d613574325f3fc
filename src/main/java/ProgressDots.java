/**
 * Animates its Updater's progress_label with up to four dot pairs, adding one every 500 ms and
 * then clearing the label, until the owner's doPoints is no longer 1.
 */
class ProgressDots extends Thread {

    private final Updater owner;

    ProgressDots(Updater o) {
        owner = o;
    }

    public void run() {
        while (owner.doPoints == 1) {
            if (owner.progress_label.getText().length() < 8) {
                owner.progress_label.setText(owner.progress_label.getText()+". ");
            }
            else {
                owner.progress_label.setText("");
            }
            try {
                this.sleep(500L);
            }
            catch (Exception e) {
            }
        }
    }
}
