/*
 * Presents notices about buddy-list events and sends the user's answer back to the server. On
 * first use, show() builds the commands and one shared form. It then either appends the notice to
 * that form (types 1 and 2) or shows a one-off message form (types 3 and 4). commandAction()
 * passes the form's commands to the add-friend and search screens, or sends an accept or reject
 * reply through the connection with this object as the callback. onMessage() and onStatus()
 * receive that reply and report success on the buddy list or failure in an alert.
 */
package unnamed;

import com.nokia.mid.appl.kqq.KQQMIDlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class PromptScreen implements CommandListener, TextCallback
{
   protected Command viewCommand = null;
   protected Command addCommand = null;
   protected Command rejectCommand = null;
   protected Command acceptCommand = null;
   protected Command closeCommand = null;
   /**
    * Same label as closeCommand but a separate object, so commandAction can tell leaving the note
    * box apart from closing the whole form.
    */
   protected Command returnCommand = null;
   protected Command dismissCommand = null;

   private Form form = null;
   /**
    * Account from the most recent type 1 or 2 notice; when several notices sit on the form, every
    * command acts on this last sender.
    */
   private String senderAccount = null;

   /**
    * Created anew on each accept; submitCommand stays null until then, so the identity test
    * against it in commandAction cannot match earlier.
    */
   private TextBox inputBox;
   private Command submitCommand;

   private boolean initialized = false;

   public void buildCommands()
   {
      viewCommand = new Command(KQQMIDlet.strings.viewLabel, Command.SCREEN, 2);
      addCommand = new Command(KQQMIDlet.strings.addLabel, Command.SCREEN, 2);
      rejectCommand = new Command(KQQMIDlet.strings.rejectLabel, Command.SCREEN, 1);
      acceptCommand = new Command(KQQMIDlet.strings.acceptLabel, Command.SCREEN, 1);
      closeCommand    = new Command(KQQMIDlet.strings.closeLabel, Command.BACK, 3);
      returnCommand    = new Command(KQQMIDlet.strings.closeLabel, Command.BACK, 3);
      dismissCommand    = new Command(KQQMIDlet.strings.backLabel, Command.BACK, 3);

      form = new Form(KQQMIDlet.strings.noticeTitle);
      form.addCommand(closeCommand);
      form.setCommandListener(this);
   }

   /**
    * Types outside 1-4 do nothing. Types 1 and 2 append to the shared form, so the text
    * accumulates until closeCommand clears it.
    */
   public void show(int type, String sender, String content)
   {
      // Commands and the form are built on first use, so buildCommands() need not be called from
      // outside.
      if(!initialized)
      {
         buildCommands();
         initialized = true;
      }

      switch(type)
      {
      case 1:
         senderAccount = sender;
         form.append(KQQMIDlet.strings.fillUserName(KQQMIDlet.strings.friendAddedFormat, sender));
         // In MIDP, adding a command already on the form has no effect, so repeated notices do not
         // duplicate the soft keys.
         form.addCommand(viewCommand);
         form.addCommand(addCommand);
         KQQMIDlet.display.setCurrent(form);
         break;

      case 2:
         senderAccount = sender;
         form.append(KQQMIDlet.strings.getText(12, sender) + "\n" + 
               content);
         form.addCommand(rejectCommand);
         form.addCommand(acceptCommand);
         form.addCommand(viewCommand);
         form.addCommand(addCommand);
         KQQMIDlet.display.setCurrent(form);
         break;

      case 3:
         // Types 3 and 4 only inform; their dismissCommand leads straight back to the buddy list.
         KQQMIDlet.INSTANCE.showMessageForm(KQQMIDlet.strings.noticeTitle, 
               KQQMIDlet.strings.getText(60, sender), 
               this, dismissCommand, null);
         break;

      case 4:
         KQQMIDlet.INSTANCE.showMessageForm
               (KQQMIDlet.strings.noticeTitle, 
                KQQMIDlet.strings.getText(101,sender) + "\n" + content, 
                this, dismissCommand, null);
         break;
      }
   }

   public void commandAction(Command cmd, Displayable disp)
   {
      try
      {
         if(cmd == addCommand)
         {
            // Removed so the add cannot be started again from this form; the other commands stay
            // until the form is closed.
            form.removeCommand(addCommand);
            KQQMIDlet.addFriendScreen.show(form, senderAccount);
            return;
         }
         if(cmd == viewCommand)
         {
            KQQMIDlet.searchScreen.requestInfoFor(senderAccount, form);
            return;
         }
         if(cmd == rejectCommand)
         {
            // Reject and accept are mutually exclusive answers; both are removed once either is
            // used.
            form.removeCommand(rejectCommand);
            form.removeCommand(acceptCommand);
            KQQMIDlet.connection.ackAddToList(senderAccount, "0", "", this);
            return;
         }
         if(cmd == acceptCommand)
         {
            // The note allows up to 40 characters of any input; submitCommand sends it and
            // returnCommand goes back to the form without sending.
            inputBox = new TextBox(KQQMIDlet.strings.noteTitle, "", 40, TextField.ANY);
            submitCommand = new Command(KQQMIDlet.strings.okLabel, Command.SCREEN, 1);
            inputBox.addCommand(submitCommand);
            inputBox.addCommand(returnCommand);
            inputBox.setCommandListener(this);
            KQQMIDlet.display.setCurrent(inputBox);
            return;
         }
         // Leaves the form empty and without per-event commands so the next show() starts fresh;
         // closeCommand itself stays.
         if(cmd == closeCommand)
         {
            KQQMIDlet.searchScreen.restoreReturnScreen(form);
            SettingsStore.clearForm(form);
            form.removeCommand(addCommand);
            form.removeCommand(rejectCommand);
            form.removeCommand(viewCommand);
            form.removeCommand(acceptCommand);
            // The form is cleared while still shown, so the emulator's soft keys follow the list.
            KQQMIDlet.poller.showBuddyList();
            return;
         }
         if(cmd == returnCommand)
         {
            KQQMIDlet.display.setCurrent(form);
            return;
         }
         if(cmd == dismissCommand)
         {
            KQQMIDlet.poller.showBuddyList();
            return;
         }
         if(cmd == submitCommand)
         {
            String content = inputBox.getString();
            // The note is URL-encoded because it travels as a request parameter; "1"
            // accepts, "0" in the reject path declines.
            KQQMIDlet.connection.ackAddToList(senderAccount, "1", SettingsStore.urlEncode(content), this);
            form.removeCommand(rejectCommand);
            form.removeCommand(acceptCommand);
            KQQMIDlet.display.setCurrent(form);
            return;
         }
      }
      catch(Exception e) {}
   }

   /**
    * Reply callback for ackAddToList. Success needs a non-empty CMD value and a RES other than
    * "3": for example, a reply with RES=3, or one with no CMD, shows the failure alert over
    * whatever screen is current.
    */
   public void onMessage(String body)
   {
      String cmd = SettingsStore.getParam("CMD", body).toUpperCase();
      String status  = SettingsStore.getParam("RES", body);
      if(cmd.length() != 0 && !status.equals("3"))
      {
         KQQMIDlet.buddyList.setStatusText(KQQMIDlet.strings.sentText);
      }
      else
         KQQMIDlet.INSTANCE.showAlert(KQQMIDlet.strings.chatTitle,  
               KQQMIDlet.strings.answerFailedText, KQQMIDlet.display.getCurrent());
   }

   /**
    * Called when the request itself fails, so no reply body is examined.
    */
   public void onStatus(String body)
   {
       KQQMIDlet.INSTANCE.showAlert(KQQMIDlet.strings.chatTitle,  
               KQQMIDlet.strings.requestFailedText, KQQMIDlet.display.getCurrent());
   }
}
