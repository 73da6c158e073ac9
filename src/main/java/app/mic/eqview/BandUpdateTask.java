/*
 * Posted by EqualizerDialog.show() per bar; feeds gains[index] to setBandGain, shifting the
 * 0-based index to a 1-based band.
 */
package app.mic.eqview;

public class BandUpdateTask implements Runnable {
    public final EqualizerDialog owner;
    public final int index;

    public BandUpdateTask(final EqualizerDialog owner,final int index) {
        this.owner = owner;
        this.index = index;
    }

    @Override
    public void run() {
       owner.setBandGain(index + 1,owner.gains[index]);
    }
}
