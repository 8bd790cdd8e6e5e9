package jp.ne.norverio.android.gchorda;

/**
 * Holder for one list entry. Every field starts as an empty string, so getters return non-null
 * unless a setter is given null.
 */
class ChordItem {
    private String name = "";
    private String subName = "";
    private String rootName = "";
    private String chordId = "";

    String getKey() {
        return key;
    }

    private String key = "";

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

    void setKey(String key) {
        this.key = key;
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

    void setChordId(String voicing) {
        this.chordId = voicing;
    }
}
