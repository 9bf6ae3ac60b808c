/*
 * Keeps a list of strings that can be trimmed from the front, sorted without regard to case, and
 * turned into a display array with two header lines ahead of the entries.
 */
package net.ixbedor.sensorrecording.stacks;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class TextStack {
    // --------------------------------------------------
    // Workstack fuer Texte
    // --------------------------------------------------
    Vector<String> stack = new Vector<>();

    // -----------------------------------------
    //constructor - nothing to do
    // -----------------------------------------

    public void clear(){
        stack.clear();
    }

    // -----------------------------------------
    public void push(String value) {
        stack.add(value);
    }

    // -----------------------------------------
    public int getSize() {
        return stack.size();
    }

    // -----------------------------------------
    public void  replace(int index, String value){
        if (stack.size()>0&&index>=0&&index<stack.size()) stack.set(index,value);
    }

    // -----------------------------------------
    public int  limitBottom(int size){
        // drop the first entries until the size fits
        while (stack.size()>size) {
            // Removes from the front, so the entries pushed last survive; e.g. five entries
            // limited to 3 keep the last three.
            stack.remove(0);
        }// end while
        return stack.size();
    }

    // -----------------------------------------
    public String getEntry(int index) {
        if (index<0||index>=stack.size()) return null;
        return stack.get(index);
    }

    // -----------------------------------------
    public void sortName() {
        Collections.sort(stack,
            new Comparator<String>() {
                @Override public int compare(String o1, String o2) {
                    // Ordering ignores case, so "alpha" sorts before "Beta".
                    return (o1.compareToIgnoreCase(o2));
                }
        });
    }

    public String[] getAllFilenames(String herkunft,
                                    String letters,  String hintergrund) {
        String[] l;
        int lSize=stack.size();
        // The array is two longer than the stack: l[0] holds herkunft and the entry count, l[1]
        // the quoted hintergrund text; e.g. three entries give length 5 with the entries in l[2]
        // to l[4].
        l=new String[lSize+2];
        l[0]=herkunft+": "+lSize;
        l[1]=letters+" \""+hintergrund+"\"";
        for (int i = 0; i < lSize; i++) {
            l[i+2]=stack.get(i);
        }// end for
        return (l);
    }

}
