/*
 * Mutable holder for one chord list entry: name, sub-name, root name, chord id and composition.
 * Each field starts as an empty string, so getters return "" rather than null until a setter
 * stores something else.
 */
package jp.ne.norverio.android.gchorda;

class ChordItem {
    private String name = "";
    private String subName = "";
    private String rootName = "";
    private String chordId = "";

    String getComposition() {
        return composition;
    }

    private String composition = "";

    String getName() {
        return name;
    }

    String getRootName() {
        return rootName;
    }

    String getSubName() {
        return subName;
    }

    String getChordId() {
        return chordId;
    }

    void setComposition(String composition) {
        this.composition = composition;
    }

    void setName(String name) {
        this.name = name;
    }

    void setRootName(String rootName) {
        this.rootName = rootName;
    }

    void setSubName(String subName) {
        this.subName = subName;
    }

    void setChordId(String chordId) {
        this.chordId = chordId;
    }
}
