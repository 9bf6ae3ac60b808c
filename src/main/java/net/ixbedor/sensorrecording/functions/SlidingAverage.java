/*
 * Returns the mean of the latest maxSize values passed in, kept in a ring buffer; size must be at
 * least 1.
 */
package net.ixbedor.sensorrecording.functions;

public class SlidingAverage {
    private double[] ringBuffer;
    private final int maxSize;
    private int index;
    private int size;

    public SlidingAverage(int size) {
        this.ringBuffer = new double[size];
        this.maxSize = size;
        this.index = 0;
        this.size = 0;
    }

    /**
     * The first size slots always hold the stored values: with maxSize 3, inputs 2 and 4 give 3,
     * then 6 and 8 give (8+4+6)/3 = 6.
     */
    public double calculateAverage(double value) {
        ringBuffer[index] = value;
        index = (index + 1) % maxSize;
        size = Math.min(size + 1, maxSize);

        double sum = 0;
        for (int i = 0; i < size; i++) {
            sum += ringBuffer[i];
        }
        return sum / size;
    }
}
