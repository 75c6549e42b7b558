/*
 * Mutable numeric sample with an optional offset and a finish flag. add merges another sample into
 * this one by summing values and offsets.
 */
package com.alibaba.wukong.auth;

public class MeasureValue {
    private Double value;
    private Double offset;
    private boolean finish;

    public MeasureValue(){
    }

    public MeasureValue(Double value){
        this.value = value;
    }

    /**
     * This is the only constructor that sets an offset; the others leave it null.
     */
    public MeasureValue(Double df, Double off) {
        offset = off;
        value = df;
        finish = false;
    }

    public Double getOffset() {
        return offset;
    }

    public boolean isFinish() {
        return finish;
    }

    public void setFinish(boolean finish) {
        this.finish = finish;
    }

    public Double getValue() {
        return value;
    }

    public void setValue(Double value) {
        this.value = value;
    }

    public void add(MeasureValue t) {
        // the offset is only added when the other value has one
        if (t != null) {
            if (t.getOffset() != null) {
                offset += t.getOffset();
            }

            // Example: 2.0 with offset 1.0 plus 3.0 with offset 0.5 gives 5.0 with offset 1.5.
            value += t.getValue();
        }
    }
}
