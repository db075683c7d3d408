/*
 * Plain mutable holder of offsets, text, size and an index defaulting to -1.
 */
package chart.marker;

public abstract class Annotation {
    public float offsetX=0.0f;
    public float offsetY=0.0f;
    public String text="";
    public int index=-1;
    public float width=0;
    public float height=0;
}
