/*
 * Parses chunked binary script data into images, sounds, raw byte resources, scene objects and
 * lookup tables, then builds the scene that the data describes. Each chunk is a three-character
 * code and a little-endian length; parseScript dispatches on the code. The readInt, readShort and
 * readString helpers count each byte they consume off bytesLeft, and that count is what ends the
 * object and table loops. load runs two loaders: one pass over the table bytes picks the variant,
 * one loader parses the script bytes, and then the table loader runs again to build objects, while
 * the static current points at the script loader. Resources are stored by index in resources,
 * parallel to names, and release disposes them by name before clearing the state.
 */
package nazo;

import com.nttdocomo.ui.Image;
import com.nttdocomo.ui.MediaImage;
import com.nttdocomo.ui.MediaManager;
import com.nttdocomo.ui.MediaSound;
import com.nttdocomo.ui.PalettedImage;

import game.FadeLayer;
import game.Listener;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import scene.BaseScene;
import scene.ClueBoardScene;
import scene.MessageScene;
import scene.PuzzleScene2;
import scene.Scene;
import scene.TextInputScene;

public final class ScriptLoader
{
  /**
   * Number of entries pushed into objects; push writes at this index and then increments it.
   */
  public int objectCount;
  /**
   * Row of variantFiles whose names parseScript stores as null instead of loading. load sets it to
   * 1 minus the second int of the table data, so that int must be 0 or 1. It is static, so every
   * loader shares it until the next load.
   */
  private static int variant = 0;
  /**
   * Next free slot in resources during a res chunk. It advances only when a slot is written, and
   * getImage, getSound and getPalettedImage index into that numbering.
   */
  private int itemIndex;
  /**
   * Resource names in chunk order; findItem reads resources at the same index as the matching
   * name.
   */
  public String[] names;
  private Object[] resources;
  /**
   * Image names that the res chunk loads as PalettedImage. A pimg record sets it, so that record
   * must come in an obj chunk before the res chunk to take effect.
   */
  public String[] paletteNames;
  /**
   * Objects from obj chunks in file order, with 255 slots. push never grows the array, so a 256th
   * object throws and parseScript returns false.
   */
  public Object[] objects;
  /**
   * The script-data loader while load parses the table data; anime and button image ids -2 to -4
   * resolve through its intTable and images. It is null outside load.
   */
  private static ScriptLoader current;
  public int[] intTable;
  public short[] shortTable;
  public byte[] byteTable;
  public String[] stringTable;
  // Bytes left in the chunk being parsed; every read counts itself off.
  public int bytesLeft;
  /**
   * Scene kind for load: -1 until the first typed object record sets it, then 0 for plain int
   * records, 1 button, 2 switch, 3 select, 4 line, 5 keyboard.
   */
  public int sceneType;

  /**
   * Images and sounds are looked up by name and disposed, so this must run while names and
   * resources are still set.
   */
  public final void release()
  {
    if (this.names != null)
    {
      // The extension decides the lookup: .gif and .jpg images and .mld sounds are disposed, and a
      // name with no resource comes back null and is passed over.
      for (int i = 0; i < this.names.length; i++) {
        if ((this.names[i].indexOf(".gif") == -1) && (this.names[i].indexOf(".jpg") == -1))
        {
          if (this.names[i].indexOf(".mld") != -1) {
            MediaSound s = loadSound(this.names[i]);
            if (s != null) s.dispose();
          } else if (this.names[i].indexOf(".dat") != -1) {
            byte[] data = getBytes(this.names[i]);
          }
        }
        else {
          Image img = loadImage(this.names[i]);
          if (img != null) img.dispose();
        }
      }
      this.names = null;
    }
    if (this.resources != null) {
      this.resources = null;
    }
    this.names = null;
    this.intTable = null;
    this.shortTable = null;
    this.byteTable = null;
    this.stringTable = null;
    this.paletteNames = null;

    // Only ObjectItem entries get clear(); all other entries are dropped along with the array.
    for (int i = 0; i < this.objectCount; i++) {
      if (this.objects[i] instanceof ObjectItem) {
        ((ObjectItem)this.objects[i]).clear();
      }
    }
    this.objects = null;
  }

  /**
   * There is no bounds check, so objects must already be allocated by an obj chunk and must have a
   * free slot.
   */
  private void push(Object data) {
    this.objects[this.objectCount] = data;
    this.objectCount += 1;
  }

  /**
   * Tables and objects start as null, and sceneType starts at -1, meaning no object record has
   * chosen a scene yet.
   */
  private ScriptLoader()
  {
    this.bytesLeft = 0;

    this.objects = null;

    this.intTable = null;
    this.shortTable = null;
    this.byteTable = null;
    this.stringTable = null;

    this.paletteNames = null;

    this.sceneType = -1;
  }

  /**
   * Builds the scene for one script from the script bytes and the table bytes. It returns null
   * when table is null, when the table parse fails, or when the first typed record is a plain int
   * record or no typed record exists.
   */
  public static Listener load(FadeLayer view, byte[] data, byte[] table, int idx)
  {
    ScriptLoader slData = new ScriptLoader();

    ScriptLoader slTable = new ScriptLoader();

    // This first pass only needs intTable[1], to pick the variant before any res chunk is parsed.
    slTable.parseTables(table);

    // Example: intTable[1] = 0 gives variant 1, so the names in row 1 of variantFiles are stored
    // as null and the names in row 0 load normally.
    variant = 1 - slTable.intTable[1];

    // This must follow the variant assignment, because its res chunks filter names by variant.
    slData.parseScript(view, data);

    // Set before the table data is parsed, so anime and button records there can resolve ids -2 to
    // -4 through the script loader.
    current = slData;

    BaseScene scene = null;

    // A second, full pass over the table bytes: this one builds the objects and sets sceneType.
    if (slTable.parseScript(view, table)) {
      switch (slTable.sceneType)
      {
      case 0:
        break;
      case 1:
        scene = MessageScene.create();
        break;
      case 2:
        scene = Scene.create();
        break;
      case 3:
        scene = PuzzleScene2.create();
        break;
      case 4:
        scene = ClueBoardScene.create();
        break;
      case 5:
        scene = TextInputScene.create();
      }
      

      if (scene != null) {
        // Both loaders and idx go to the scene; once current is cleared, this method keeps no
        // reference to them.
        scene.setScriptData(slData, slTable, idx);
      }
    }
    
    // Reset so that current refers to the script loader only while load runs.
    current = null;

    return scene;
  }

 
  
  /**
   * Reads num ints; on a read error the rest stay 0.
   */
  private int[] readInts(InputStream r, int num) {
	 int[] v = new int[num];
     int i;
     try {
    	 // Each readInt lowers bytesLeft by 4, so the chunk count stays in step with the bytes
    	 // read.
    	 for (i = 0; i < num; i++) v[i] = readInt(r); 
     } catch (Exception e) {
    	 
     }
     return v;
  }
  
  /**
   * A linear search; with duplicate names the first one wins. The match is read from resources at
   * the same index.
   */
  private Object findItem(String key) {
 	 for (int i = 0; i < this.names.length; i++) {
 		 if (this.names[i].equals(key)) return this.resources[i];
 	 }
 	 return null;
   }
  
  private Object getItem(int i) {
    // An out-of-range index, such as -1, gives null instead of throwing.
    if ((i < 0) || (i >= this.resources.length)) return null;
    return this.resources[i];
  }

  
  /**
   * Used by release to find an image by name; an unknown name gives null.
   */
  private Image loadImage(String key) {
	  return (Image)findItem(key);
  }

  /**
   * Get image by index
   */
  public final Image getImage(int i)
  {
    // Gives null for an out-of-range index or for a slot stored as null for the variant. A slot
    // that holds a sound throws ClassCastException here.
    return (Image)getItem(i);
  }

  /**
   * Get sound by index
   */
  public final MediaSound getSound(int i)
  {
    // Gives null for a missing slot or a variant-skipped slot; any other non-sound slot fails the
    // cast.
    Object obj = getItem(i);

    if (obj == null) {
      return null;
    }
    return (MediaSound)obj;
  }

  private MediaSound loadSound(String key)
  {
    Object obj = findItem(key);

    if (obj == null) {
      return null;
    }
    return (MediaSound)obj;
  }
  
  private byte[] getBytes(String key)
  {
    return (byte[])findItem(key);
  }
  /**
   * Get paletted image by index
   */
  public final PalettedImage getPalettedImage(int i)
  {
    // Only slots whose name was in paletteNames hold PalettedImage objects.
    return (PalettedImage)getItem(i);
  }

  /**
   * Reads chunks until the input runs out: res loads resources, obj builds objects, ary fills a
   * table, and any other code is skipped by its length. It returns false on null data or on any
   * exception, keeping whatever was built before the exception.
   */
  private boolean parseScript(FadeLayer view, byte[] data)
  {
    if (data == null) return false;

    boolean bReturn = true;

    DataInputStream s = new DataInputStream(new ByteArrayInputStream(data));
    try
    {
      while (s.available() > 0) {
        String code = "";
        code = code + String.valueOf((char)s.readByte());
        code = code + String.valueOf((char)s.readByte());
        code = code + String.valueOf((char)s.readByte());
        // readInt subtracts 4 here too, but the assignment overwrites that, so bytesLeft starts as
        // the full chunk length after the 7-byte header.
        this.bytesLeft = readInt(s);

        if (code.equals("res"))
        {
          // The resource count comes first, followed by that many records, each a name, a byte
          // size and the bytes.
          int num_resource = readInt(s);

          this.itemIndex = 0;
          // Both arrays are replaced, so a later res chunk discards the earlier chunk's lookups.
          this.resources = new Object[num_resource];
          this.names = new String[num_resource];

          nextResource:
          for (int i = 0; i < num_resource; i++)
          {
            this.names[i] = readString(s);
            int res_size = readInt(s);
            byte[] work = new byte[res_size];
            // The bytes are read before the type is checked, so each record is consumed even when
            // its resource is skipped or fails to load.
            s.read(work);         

            // Resources listed for the current variant are stored as null instead of being loaded.
            String variantFiles[][] = new String[2][29];

            variantFiles[0][0] = "bg_judge_a00.jpg";
            variantFiles[0][1] = "bg_judge_a01.jpg";
            variantFiles[0][2] = "bg_judge_a03.jpg";
            variantFiles[0][3] = "bg_judge_a04.jpg";
            variantFiles[0][4] = "bg_judge_a06.jpg";
            variantFiles[0][5] = "bg_judge_a07.jpg";
            variantFiles[0][6] = "bg_judge_a09.jpg";
            variantFiles[0][7] = "bg_judge_a10.jpg";
            variantFiles[0][8] = "bg_judge_a11.jpg";
            variantFiles[0][9] = "bg_judge_a13.jpg";
            variantFiles[0][10] = "bg_judge_a14.jpg";
            variantFiles[0][11] = "bg_judge_a16.jpg";
            variantFiles[0][12] = "bg_judge_a17.jpg";
            variantFiles[0][13] = "bg_judge_a19.jpg";
            variantFiles[0][14] = "bg_judge_a02.jpg";
            variantFiles[0][15] = "bg_judge_a05.jpg";
            variantFiles[0][16] = "bg_judge_a08.jpg";
            variantFiles[0][17] = "bg_judge_a12.jpg";
            variantFiles[0][18] = "bg_judge_a15.jpg";
            variantFiles[0][19] = "bg_judge_a18.jpg";
            variantFiles[0][20] = "SP_V_R_Hantei_050.mld";
            variantFiles[0][21] = "SP_V_R_Hantei_051.mld";
            variantFiles[0][22] = "SP_V_R_Hantei_052.mld";
            variantFiles[0][23] = "SP_V_R_Seikai_060.mld";
            variantFiles[0][24] = "SP_V_R_Seikai_061.mld";
            variantFiles[0][25] = "SP_V_R_Seikai_062.mld";
            variantFiles[0][26] = "SP_V_R_Huseikai_070.mld";
            variantFiles[0][27] = "SP_V_R_Huseikai_071.mld";
            variantFiles[0][28] = "SP_V_R_Huseikai_072.mld";

            variantFiles[1][0] = "bg_judge_b00.jpg";
            variantFiles[1][1] = "bg_judge_b01.jpg";
            variantFiles[1][2] = "bg_judge_b03.jpg";
            variantFiles[1][3] = "bg_judge_b04.jpg";
            variantFiles[1][4] = "bg_judge_b06.jpg";
            variantFiles[1][5] = "bg_judge_b07.jpg";
            variantFiles[1][6] = "bg_judge_b09.jpg";
            variantFiles[1][7] = "bg_judge_b10.jpg";
            variantFiles[1][8] = "bg_judge_b11.jpg";
            variantFiles[1][9] = "bg_judge_b13.jpg";
            variantFiles[1][10] = "bg_judge_b14.jpg";
            variantFiles[1][11] = "bg_judge_b16.jpg";
            variantFiles[1][12] = "bg_judge_b17.jpg";
            variantFiles[1][13] = "bg_judge_b19.jpg";
            variantFiles[1][14] = "bg_judge_b02.jpg";
            variantFiles[1][15] = "bg_judge_b05.jpg";
            variantFiles[1][16] = "bg_judge_b08.jpg";
            variantFiles[1][17] = "bg_judge_b12.jpg";
            variantFiles[1][18] = "bg_judge_b15.jpg";
            variantFiles[1][19] = "bg_judge_b18.jpg";
            variantFiles[1][20] = "SP_V_L_Hantei_055.mld";
            variantFiles[1][21] = "SP_V_L_Hantei_056.mld";
            variantFiles[1][22] = "SP_V_L_Hantei_057.mld";
            variantFiles[1][23] = "SP_V_L_Seikai_065.mld";
            variantFiles[1][24] = "SP_V_L_Seikai_066.mld";
            variantFiles[1][25] = "SP_V_L_Seikai_067.mld";
            variantFiles[1][26] = "SP_V_L_Huseikai_075.mld";
            variantFiles[1][27] = "SP_V_L_Huseikai_076.mld";
            variantFiles[1][28] = "SP_V_L_Huseikai_077.mld";

            // Images named in paletteNames become PalettedImage and bypass the variant list. Other
            // images are stored as null if the variant lists them, and are otherwise decoded
            // through MediaManager.
            if ((this.names[i].indexOf(".gif") != -1) || (this.names[i].indexOf(".jpg") != -1))
            {
              if (this.paletteNames != null) {
                for (int j = 0; j < this.paletteNames.length; j++) {
                  if (this.paletteNames[j].equals(this.names[i]))
                  {
                    try {
                      this.resources[this.itemIndex] = PalettedImage.createPalettedImage(work);
                      this.itemIndex += 1;
                    }
                    catch (Exception e) {
                    }
                    // Moves on to the next resource whether or not the palette image was created;
                    // a failure takes no slot.
                    continue nextResource;
                  }
                }
              }
              try {
                boolean bRemove = false;
                int j = 0;
                while (j < variantFiles[variant].length) {
                  if (variantFiles[variant][j].equals(this.names[i])) {
                    // A skipped name still takes a slot, holding null, so later indices keep their
                    // positions.
                    this.resources[this.itemIndex] = null;
                    this.itemIndex += 1;
                    bRemove = true;
                    break;
                  }
                  j++;
                }
                if (!bRemove) {
                  // getImage() is read after use(); a Throwable from either call leaves the slot
                  // unwritten and itemIndex unchanged.
                  MediaImage img = MediaManager.getImage(work);

                  img.use();
                  this.resources[this.itemIndex] = img.getImage();
                  this.itemIndex += 1;
                }
              }
              catch (Throwable th) {
              }
            }
            else if (this.names[i].indexOf(".mld") != -1) {
              boolean bRemove = false;
              // Sounds use the same variant filter as images, but have no palette case.
              for (int j = 0; j < variantFiles[variant].length; j++) {
                if (variantFiles[variant][j].equals(this.names[i])) {
                  this.resources[this.itemIndex] = null;
                  this.itemIndex += 1;
                  bRemove = true;
                  break;
                }
              }
              if (!bRemove) {
                try {
                  // A failure to create or use the sound takes no slot.
                  MediaSound sound = MediaManager.getSound(work);

                  sound.use();
                  this.resources[this.itemIndex] = sound;
                  this.itemIndex += 1;
                }
                catch (Throwable th)
                {
                }
              }
            }
            else if (this.names[i].indexOf(".dat") != -1) {
              // .dat resources keep their raw bytes. Names with none of the four extensions take
              // no slot.
              this.resources[this.itemIndex] = work;
              this.itemIndex += 1;
            }
          }
        }
        else if (code.equals("obj"))
        {
          // Allocated only on the first obj chunk, so later obj chunks append after the earlier
          // objects.
          if (this.objects == null) {
            this.objectCount = 0;
            this.objects = new Object[255];
          }

          // Records are read until bytesLeft reaches 0, so every branch must consume its record
          // through this loader's read methods. The deserialize calls are given this loader for
          // that purpose.
          while (this.bytesLeft > 0) {
            String objname = readString(s);
            // Each record starts with its type name; several types then carry an int that is read
            // only to step past it.
            if (objname.equals("pimg"))
            {
              int skip = readInt(s);
              // A count of palette names comes first, then the names themselves.
              this.paletteNames = new String[readInt(s)];

              for (int k = 0; k < this.paletteNames.length; k++) {
                this.paletteNames[k] = readString(s);
              }
            }
            else if (objname.equals("layout"))
            {
              int skip = readInt(s);

              // These BaseScene fields are static, so the layout applies to every BaseScene and
              // not just to this script's scene.
              BaseScene.reserved = readInt(s);

              // Only reserved 1 is followed by layout data. The lengths of the BaseScene arrays
              // fix how many ints are read.
              switch (BaseScene.reserved) {
              case 1:
                BaseScene.screenWidth = readInt(s);
                BaseScene.screenHeight = readInt(s);

                for (int k = 0; k < BaseScene.positions.length; k++) {
                  BaseScene.positions[k][0] = readInt(s);
                  BaseScene.positions[k][1] = readInt(s);
                }

                for (int k = 0; k < BaseScene.digitLayouts.length; k++) {
                  BaseScene.digitLayouts[k][0] = readInt(s);
                  BaseScene.digitLayouts[k][1] = readInt(s);
                  BaseScene.digitLayouts[k][2] = readInt(s);
                  BaseScene.digitLayouts[k][3] = readInt(s);
                }

                for (int k = 0; k < BaseScene.hintLayout.length; k++) {
                  BaseScene.hintLayout[k] = readInt(s);
                }

                for (int k = 0; k < BaseScene.basePoint.length; k++) {
                  BaseScene.basePoint[k] = readInt(s);
                }
              }
            }
            else if (objname.equals("nazoanime"))
            {
              int skip = readInt(s);
              // Frames are given as indices into this loader's resources; an out-of-range index
              // becomes a null frame.
              ObjectItem answerAnimation = new ObjectItem();
              int x = readInt(s);
              int y = readInt(s);
              int dir = readInt(s);

              int size = readInt(s);
              int[] images = readInts(s, size);

              answerAnimation.init(view, "cmd nazoanime", 4, null);

              Image[] frames = new Image[size];

              for (int j = 0; j < size; j++) {
                frames[j] = getImage(images[j]);
              }
              answerAnimation.addFrames(frames, x, y, dir);
              
              push(answerAnimation);
            }
            else if (objname.equals("anime"))
            {
              ObjectItem anime = new ObjectItem();
              int skip = readInt(s);
              anime.init(view, "cmd anime", 2, null);
              int x = readInt(s);
              int y = readInt(s);

              // Per frame there is an image id, a changeAt value and an option, stored as three
              // whole arrays of size ints each, one array after another.
              int size = readInt(s);
              int[] image = readInts(s, size);
              int[] changeAt = readInts(s, size);
              int[] options = readInts(s, size);

              for (int j = 0; j < size; j++)
              {
                Image img;
             
                // -1 means no image; -2 to -4 take the image whose index is stored at
                // current.intTable[22] to [24]; any other id indexes this loader's resources.
                switch (image[j]) {
                case -1:
                  img = null;
                  break;
                case -2:
                  img = current.getImage(current.intTable[22]);
                  break;
                case -3:
                  img = current.getImage(current.intTable[23]);
                  break;
                case -4:
                  img = current.getImage(current.intTable[24]);
                  break;
                default:
                  img = getImage(image[j]);
                }
                
               System.out.print("anime "+ j +" ");
                anime.addAnime(img, changeAt[j], options[j], x, y);
              }
              anime.hide();
              
              push(anime);
            }
            else if (objname.equals("select"))
            {
              // The first record that has a scene kind fixes sceneType. For example, a switch
              // record followed by a select record gives 2.
              if (this.sceneType == -1) {
                this.sceneType = 3;
              }
              // PuzzleScene2 reads the rest of the record, using this loader and the stream.
              push(PuzzleScene2.deserialize(this, s));
            }
            else if (objname.equals("switch"))
            {
              if (this.sceneType == -1) {
                this.sceneType = 2;
              }
              push(Scene.deserialize(this, s));
            }
            else if (objname.equals("line"))
            {
              if (this.sceneType == -1) {
                this.sceneType = 4;
              }

              push(ClueBoardScene.deserialize(this, s));
            }
            else if (objname.equals("keyboard"))
            {
              if (this.sceneType == -1) {
                this.sceneType = 5;
              }

              push(TextInputScene.deserialize(this, s));
            }
            else if (!objname.equals("button"))
            {
              // Any name not matched above, other than button, is read as a skipped int plus one
              // value stored as an Integer. It sets scene kind 0, for which load builds no scene.
              if (this.sceneType == -1) {
                this.sceneType = 0;
              }
              int skip = readInt(s);
              push(new Integer(readInt(s)));
            }
            else
            {
              if (this.sceneType == -1) {
                this.sceneType = 1;
              }
              ObjectItem button = new ObjectItem();

              // size is the entry count plus one: the loop starts at 1 and reads size - 1 entries,
              // so size 3 gives two buttons.
              int size = readInt(s);
              int image;
              // -1 means no base image; any other id indexes this loader's resources.
              if ((image = readInt(s)) == -1) {
                button.init(view, "SCRIPT_CMD_AddTracePoint", 3, null);
              } else {
                button.init(view, "SCRIPT_CMD_AddTracePoint", 3, getImage(image));
              }
              button.option = readInt(s);
              Image[] images;
              String text;
              for (int k = 1; k < size; k++) {
            	  int[] imageIds = { readInt(s), readInt(s), readInt(s) };
                int posX = readInt(s);
                int posY = readInt(s);
                int flipMode = readInt(s);
                int markerX = readInt(s);
                int markerY = readInt(s);
                // row is read before col, and addButton takes them in the order col, row.
                int row = readInt(s);

                int col = readInt(s);

                text = readString(s);

                images = new Image[3];

                for (int j = 0; j < 3; j++) {
                  // Same id rules as in anime, except that -2 to -4 map to current.intTable[25] to
                  // [27].
                  switch (imageIds[j]) {
                  case -1:
                    images[j] = null;
                    break;
                  case -2:
                    images[j] = current.getImage(current.intTable[25]);
                    break;
                  case -3:
                    images[j] = current.getImage(current.intTable[26]);
                    break;
                  case -4:
                    images[j] = current.getImage(current.intTable[27]);
                    break;
                  default:
                    images[j] = getImage(imageIds[j]);
                  }
                }
                button.addButton(images[0], images[1], images[2], posX, posY, flipMode, markerX, markerY, col, row, text);
              }

              button.hide();
              push(button);
            }
          }
        } else if (!code.equals("ary")) {
        	// Unknown chunk codes are skipped whole by their length.
        	s.skipBytes(this.bytesLeft);
        } else {
          String name;
          // The table kind comes from a name string at the start of the payload; readString counts
          // that name off bytesLeft before the table is sized.
          if ((name = readString(s)).equals("int"))
          {
            this.intTable = new int[this.bytesLeft / 4];
            // The loop test is on bytesLeft, not i: each readInt lowers bytesLeft by 4, so it ends
            // once the chunk is used up. Example: a 13-byte chunk spends 5 on the name "int" (2
            // length bytes plus 3 chars), leaving 8, so the table gets 2 slots and two reads bring
            // bytesLeft to 0.
            for (int i = 0; 0 < this.bytesLeft; i++)
              this.intTable[i] = readInt(s);
          }
          else if (name.equals("short"))
          {
            // Example: 6 bytes left gives 3 shorts, and each readShort lowers bytesLeft by 2.
            this.shortTable = new short[this.bytesLeft / 2];
            for (int i = 0; 0 < this.bytesLeft; i++)
              this.shortTable[i] = readShort(s);
          }
          else if (name.equals("byte"))
          {
            // The byte table takes every byte left in the chunk in a single read.
            this.byteTable = new byte[this.bytesLeft];
            s.read(this.byteTable);
          }
          else if (name.equals("str"))
          {
            // The table has a fixed 100 slots; a chunk with more strings throws, and parsing ends
            // with false.
            this.stringTable = new String[100];
            for (int i = 0; 0 < this.bytesLeft; i++) {
              this.stringTable[i] = readString(s);
            }
          }
          // For an unrecognised table name this skips the whole remaining payload; after an int,
          // short or str table that used the chunk up exactly, bytesLeft is already 0.
          s.skipBytes(this.bytesLeft);
        }
      }
    } catch (Exception ex) {
      // The exception is swallowed, and the resources, objects and tables built so far stay in
      // place.
      bReturn = false;
    }
    return bReturn;
  }

  /**
   * A lighter pass that fills only intTable, from ary chunks named int; every other chunk or array
   * is skipped by its length. It returns false on null data or on any exception.
   */
  private boolean parseTables(byte[] data)
  {
    if (data == null) return false;

    boolean bReturn = true;

    DataInputStream s = new DataInputStream(new ByteArrayInputStream(data));
    try
    {
      while (s.available() > 0) {
        String name = "";
        String type = "";
        name = String.valueOf((char)s.readByte());
        name = name + String.valueOf((char)s.readByte());
        // type is the full three-character chunk code; name holds only its first two characters.
        type = name + String.valueOf((char)s.readByte());
        this.bytesLeft = readInt(s);

        if (!type.equals("ary")) {
        	s.skipBytes(this.bytesLeft);
        	continue;
        } else if (readString(s).equals("int")) {
          this.intTable = new int[this.bytesLeft / 4];
          for (int i = 0; 0 < this.bytesLeft; i++) this.intTable[i] = readInt(s); } 
        s.skipBytes(this.bytesLeft);
      }
    }
    catch (Exception ex) {
      bReturn = false;
    }
    return bReturn;
  }
  
  /**
   * Reads a little-endian int and counts its 4 bytes off the remaining chunk size.
   */
  public final int readInt(InputStream r) throws Exception {
    // Example: bytes 10 00 00 00 give 16, and bytes FF FF FF FF give -1. At end of stream every
    // read() returns -1, so the result is -1.
    int v = r.read() | r.read() << 8 | r.read() << 16 | r.read() << 24;
    this.bytesLeft -= 4;
    return v;
  }
  
  private short readShort(InputStream r)
    throws Exception
  {
    // The cast keeps 16 bits, so bytes FF 7F give 32767 and bytes FF FF give -1.
    short v = (short)(r.read() | r.read() << 8);
    this.bytesLeft -= 2;
    return v;
  }


  public final String readString(DataInputStream r)
    throws Exception
  {
    // The length counts bytes, not characters, and bytesLeft drops by 2 plus len; for example,
    // "int" costs 5. A negative length makes the array allocation throw.
    short len = readShort(r);
    byte[] b = new byte[len];
    r.read(b);
    this.bytesLeft -= len;

    // The bytes are decoded with the sjis charset name, which is Shift_JIS.
    return new String(b, 0, len, "sjis");
  }
}
