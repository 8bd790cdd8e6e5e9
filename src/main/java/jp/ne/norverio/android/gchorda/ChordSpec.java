/*
 * Holds one chord fingering: its names in a ChordItem, six fret and finger strings, and per-string
 * data derived from them. create copies the fields, flags the standard voicing and calls
 * initArrays. initArrays splits each fret string into a type prefix and a numeric offset.
 * computeNoteNames then looks up each string's note in FingerboardNotes.noteTable and respells
 * sharps or flats to match the composition. Array index 0 is string 1 and index 5 is string 6.
 */
package jp.ne.norverio.android.gchorda;

class ChordSpec {
  private String startFret,
      fret6,fret5,fret4,fret3,fret2,fret1,
      finger6,finger5,finger4,finger3,finger2,finger1;
  /**
   * Holds the name, sub-name, root, id and composition; the getters read through to it.
   */
  private final ChordItem state = new ChordItem();
  /**
   * Zero-based voicing index; it stays -1 for specs from createEmpty or a blank start fret.
   */
  private int position = -1;
  private boolean standard = false;
  private boolean hidden = false;

  private String[] frets = new String[6];
  private String[] fingers = new String[6];
  private String[] fretTypes = new String[6];
  private int[] offsets = new int[6];
  private String[] noteNames = new String[6];
  /**
   * Starts true and is cleared by computeNoteNames once any string's note equals the root.
   */
  private boolean rootOmitted = true;

  private ChordSpec() {}

  static ChordSpec create(
      String name,
      String subName,
      String rootName,
      String chordId,
      String standard,
      int position,
      String startFret,
      String fret6, String fret5, String fret4, String fret3, String fret2, String fret1,
      String finger6, String finger5, String finger4, String finger3, String finger2, String finger1,
      String freeFlag,
      String composition) {
    ChordSpec ins = new ChordSpec();
    // An empty or "0" start fret yields an empty spec whose arrays are never filled.
    if ((startFret.length() == 0) ||
        startFret.equals("0")) {
      return ins;
    }
    ins.state.setName(name);
    ins.state.setSubName(subName);
    ins.state.setRootName(rootName);
    ins.state.setChordId(chordId);
    // getComposition returns the chord's notes, whose spelling sets the sharp or flat note names.
    ins.state.setComposition(composition);
    ins.position = position;
    int standardPosition;
    try {
      // standard counts from one while position counts from zero: position 2 is the standard
      // voicing when standard is "3". A non-numeric standard leaves it false.
      standardPosition = Integer.parseInt(standard);
      if (standardPosition == (position+1)) {
        ins.standard = true;
      }
    } catch (Exception e) {
    }
    ins.startFret = startFret;
    ins.fret6 = fret6;
    ins.fret5 = fret5;
    ins.fret4 = fret4;
    ins.fret3 = fret3;
    ins.fret2 = fret2;
    ins.fret1 = fret1;
    ins.finger6 = finger6;
    ins.finger5 = finger5;
    ins.finger4 = finger4;
    ins.finger3 = finger3;
    ins.finger2 = finger2;
    ins.finger1 = finger1;
    ins.hidden = false;
    ins.initArrays();
    return ins;
  }

  /**
   * Matches the early return in create: a default ChordItem, position -1 and unfilled arrays.
   */
  static ChordSpec createEmpty() {
    return new ChordSpec();
  }

  /**
   * getFrets holds the fret strings and getFingers holds the finger strings.
   */
  private void initArrays() {
    getFrets()[0] = fret1;
    getFrets()[1] = fret2;
    getFrets()[2] = fret3;
    getFrets()[3] = fret4;
    getFrets()[4] = fret5;
    getFrets()[5] = fret6;
    getFingers()[0] = finger1;
    getFingers()[1] = finger2;
    getFingers()[2] = finger3;
    getFingers()[3] = finger4;
    getFingers()[4] = finger5;
    getFingers()[5] = finger6;
    for (int i = 0; i<6; i++) {
      String source = getFrets()[i];
      int len = source.length();
      // Example: "s3" gives type "s" and offset 3, "*" gives type "*" and offset 0, and "5" gives
      // type "" and offset 5. A lone letter such as "s", an empty string or other non-numeric text
      // reaches parseInt and throws NumberFormatException.
      if ((source.length() > 1) &&
          ((source.charAt(0) == 's') || (source.charAt(0) == 'a') ||
              (source.charAt(0) == 'u') || (source.charAt(0) == 'd'))) {
        getFretTypes()[i] = source.substring(0, 1);
        getOffsets()[i] = Integer.parseInt(source.substring(1, len));
      } else if (source.equals("*")) {
        // A "*" string gets offset 0, so computeNoteNames still looks up its open-string note and
        // compares it with the root.
        getFretTypes()[i] = "*";
        getOffsets()[i] = 0;
      } else {
        getFretTypes()[i] = "";
        getOffsets()[i] = Integer.parseInt(source.substring(0, len));
      }
    }
    computeNoteNames();
  }

  private void computeNoteNames() {
    for (int i = 0;i < 6; i++) {
      getNoteNames()[i] = transposeNote(i, getOffsets()[i], getComposition());
      // The root is not omitted when any string's note equals getRootName().
      if (getNoteNames()[i].equals(getRootName())) {
        rootOmitted = false;
      }
    }
  }

  /**
   * Reads the note for this string and fret, then for each hyphen-separated key in toKey switches
   * the enharmonic spelling to that key's. Example: toKey "F#-A#-C#" turns a table "Gb" into "F#".
   * fretId must lie within that string's table row. If toKey holds both spellings, the later one
   * wins.
   */
  private String transposeNote(int stringId, int fretId, String toKey){
    String note = FingerboardNotes.noteTable[stringId][fretId];
    for (String key : toKey.split("-")) {
      if (key.equals("C#")) {
        note = note.replaceAll("Db", "C#");
      }
      if (key.equals("Db")) {
        note = note.replaceAll("C#", "Db");
      }
      if (key.equals("D#")) {
        note = note.replaceAll("Eb", "D#");
      }
      if (key.equals("Eb")) {
        note = note.replaceAll("D#", "Eb");
      }
      if (key.equals("F#")) {
        note = note.replaceAll("Gb", "F#");
      }
      if (key.equals("Gb")) {
        note = note.replaceAll("F#", "Gb");
      }
      if (key.equals("G#")) {
        note = note.replaceAll("Ab", "G#");
      }
      if (key.equals("Ab")) {
        note = note.replaceAll("G#", "Ab");
      }
      if (key.equals("A#")) {
        note = note.replaceAll("Bb", "A#");
      }
      if (key.equals("Bb")) {
        note = note.replaceAll("A#", "Bb");
      }
    }
    return note;
  }

  String getComposition() {
    return state.getComposition();
  }
  boolean isRootOmitted() {
    return rootOmitted;
  }
  int[] getOffsets() {
    return offsets;
  }
  String[] getFingers() {
    return fingers;
  }
  String[] getFrets() {
    return frets;
  }
  String[] getFretTypes() {
    return fretTypes;
  }
  String[] getNoteNames() {
    return noteNames;
  }
  String getName() {
    return state.getName();
  }
  int getPosition() {
    return position;
  }
  String getStartFret() {
    return startFret;
  }
  String getRootName() {
    return state.getRootName();
  }
  String getSubName() {
    return state.getSubName();
  }
  String getChordId() {
    return state.getChordId();
  }
  boolean isBlank() {
    return state.getName().equals("");
  }
  boolean isHidden() {
    return hidden;
  }
  boolean isStandard() {
    return standard;
  }
}
