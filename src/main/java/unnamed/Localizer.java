package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/// String resource accessor.
public class Localizer
{
   private static Localizer instance = null;
   private static DataInputStream stream = null;
   /**
    * The resource file is chosen as "/lang." plus this property, e.g. "/lang.en-US".
    */
   public static final String locale = System.getProperty("microedition.locale");
   
   private Localizer() {}

   /// Replace every occurrence of what in input with with.
   public static String replaceAll(String input, String what, String with)
   {
      String next = input;
      int curr = next.indexOf(what);

      while (curr >= 0) 
      {
         next = next.substring(0, curr) + with + next.substring(curr + what.length());
         // search on after the inserted text, which may hold what itself.
         curr = next.indexOf(what, curr + with.length());
      }
      return next;
   }

   /// Return a text string.
   public static synchronized String getString(int key) 
   {
      return getFormatted(key, null); 
   }

   /// Load, format, and return a text string.
   public static synchronized String getFormatted(int key, String[] params) 
   {
      if(instance == null)
         instance = new Localizer();

      try
      {
         if(stream == null) 
         {
            InputStream inputStream = 
               instance.getClass().getResourceAsStream("/lang." + locale);
            // If the locale's file is not present, fall back to the default file.
            if(inputStream == null)
               inputStream = instance.getClass().getResourceAsStream("/lang.xx");
            if(inputStream == null)
               return "X";
            stream = new DataInputStream(inputStream);
            // Marks the start of the file so reset() can rewind for each lookup without reopening
            // the resource.
            stream.mark(512);
         }
         stream.skipBytes(key*2);
         short offset = stream.readShort();
         // The offset counts from the file start; key*2+2 bytes are already consumed. Example: key
         // 3 at offset 100 skips 100-6-2 = 92 bytes.
         stream.skipBytes(offset - (key*2) - 2);
         String text = stream.readUTF();
         // Rewind the stream for the next lookup; close it if it cannot be reset.
         boolean shouldClose = !stream.markSupported();
         if(!shouldClose)
         {
            try{ stream.reset(); }
            catch(IOException e) { shouldClose = true; }
         }
         if(shouldClose) 
         { 
            stream.close();
            stream = null;
         }
 
         if(params != null)
         {
            // A single parameter fills "%U"; several fill "%0U", "%1U", and so on by index.
            if(params.length == 1) 
               text = replaceAll(text, "%U", params[0]);
            else
            {
               for(int i = 0; i < params.length; i++)
                  text = replaceAll(text, "%" + i + "U", params[i]);
            }
         }
         return text; 
      }
      catch(IOException e)
      {
         try{ stream.close(); }
         catch(IOException ce) {}
         stream = null;
         return "E";
      }
   }
}
