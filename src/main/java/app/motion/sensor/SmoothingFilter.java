/*
 * Smooths a stream of levels with separate rise and fall rates plus a hold. configure derives both
 * factors, and smooth runs once per sample, keeping value and holdCounter between calls.
 */
package app.motion.sensor;

import app.util.FileUtils;

public class SmoothingFilter {
    public float fallFactor;
    public float holdCounter;
    public float holdFrames;
    public float riseFactor;
    public float value;

    public float smooth(float input) {
        if (input > this.value) {
            // A jump to more than twice the current value is taken at once; from value 0 any
            // positive input counts, since input / 0 is infinite.
            this.value = input / this.value > 2.0f ?
                    input : FileUtils.approach(this.value, input, this.riseFactor, input);
            this.holdCounter = 0.0f;
        } else if (this.holdFrames == 0.0f || this.holdCounter >= this.holdFrames) {
            this.value = FileUtils.approach(this.value, input, this.fallFactor, input);
        } else {
            this.holdCounter++;
        }
        return this.value;
    }

    // Factors that leave 1% of the gap after riseTime or fallTime at the given rate.
    public void configure(int rate, float riseTime, float fallTime) {
        float fall = 0.0f;
        // Example: rate 100 and riseTime 0.5 give 0.01^(1/50) ≈ 0.912; a zero time or zero rate
        // gives 0.
        float rise = (riseTime == 0.0f || rate == 0) ? 0.0f : (float) Math.pow(0.01f, 1.0f / (riseTime * ((float) rate)));
        this.riseFactor = rise;
        if (!(fallTime == 0.0f || rate == 0)) {
            fall = (float) Math.pow(0.01f, 1.0f / (((float) rate) * fallTime));
        }
        this.fallFactor = fall;
    }
}
