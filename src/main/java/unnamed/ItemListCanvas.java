package unnamed;

import com.nokia.mid.appl.kqq.KQQMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Paged buddy list: itemIds holds the indices matching the current source and filter, and
 * visibleIds is the window of at most pageRows of them shown on screen.
 */
public class ItemListCanvas extends Canvas implements CommandListener
{
   // vertical row height.
   private final int rowHeight = 18;
   // vertical offset of the first row.
   private final int baseOffset = 0;
   // maximum rows to show on one page.
   private final int slotCount = 10;
   // general padding
   private final int padding = 2;
   // general spacing
   private final int spacing = 2;
   // footer height
   private final int footerHeight = 16;

   // number of rows that will fit on one page, calculated from the screen size.
   private int pageRows = 4;

   // screen size
   private int width = 160;
   /**
    * Defaults are replaced in the constructor by the real canvas size.
    */
   private int height = 120;

   protected Command menuCommand = null;
   protected Command exitCommand = null;
   protected Command backCommand = null;
   protected Command logoutCommand = null;
   private int animFrame = 0;

   /// filter setting, toggled between 1 and 0 with the star key.
   public int viewMode = 1; 
   /// which list is shown: 1 = primary list, 2 = secondary list.
   public int sourceType = 1; 

   /// own status (10, 30 or 40), shown by the icon at the right of the status bar.
   public int myStatus = 10;
   /// state of the status bar: 0 = hidden, 1 = list name, 2 = connection text.
   private int statusBarMode = 1;
   /// status text to display, shown for n frames then listBar will return.
   private String statusText = null;
   private int statusTimer = 0;
   /// if list needs to be loaded or not
   private boolean needsLoad = true;
   /// list of all buddy ids matching this filter.
   int[] itemIds = new int[300];
   /// slice of itemIds that represents the currently visible page.
   int[] visibleIds = new int[slotCount];
   // number of items actually visible.
   private int visibleCount = 0;
   // row of the cursor within the visible page.
   private int cursorRow = 0;
   // number of items in the list matching the filter.
   private int itemCount = 0;
   // index of the selected entry in itemIds
   private int selectedIndex = 0;
   // uin of the selected item, to keep it across screen reloads
   private long selectedKey = 0;
   // image store
   EmoticonLoader sprites = null;
   // set once the canvas is shown; enables periodical repaints
   private boolean active = false;

   public ItemListCanvas()
   {
      this.width = getWidth();
      this.height = getHeight();
      // The footer row is reserved for the status bar. Example: 208 px high gives (208-16-0)/18 =
      // 10 rows; a taller screen still shows slotCount rows, all that visibleIds holds.
      this.pageRows = Math.min(this.slotCount, (this.height - this.footerHeight - this.baseOffset) / this.rowHeight);
   }

   public void buildCommands()
   {
      menuCommand = new Command(KQQMIDlet.strings.menuLabel, Command.SCREEN, 1);
      exitCommand = new Command(KQQMIDlet.strings.exitLabel, Command.BACK, 2);
      backCommand = new Command(KQQMIDlet.strings.backLabel, Command.BACK, 2);
      logoutCommand = new Command(KQQMIDlet.strings.okLabel, Command.SCREEN, 1);

      addCommand(exitCommand);
      addCommand(menuCommand);
      setCommandListener(this);
 
      sprites = new EmoticonLoader();
      sprites.startLoading();
   }

   public void setMyStatus(int status)
   {
      myStatus = status;
   }

   public void setStatusText(String text)
   {
      statusText = text;
      // Counted down in animate(); while positive it replaces the normal status bar.
      statusTimer = 6;//3 seconds at 500ms a frame
   }

   /**
    * The pound key cycles the status bar between list name (1) and connection text (2).
    */
   public void cycleState()
   {
      switch(statusBarMode)
      { 
      case 0: 
         statusBarMode = 1;
         // the status bar takes one row of the page again
         --pageRows;
         updateWindow();
         break;
      case 1: 
         statusBarMode = 2; 
         break;
      default:
         statusBarMode = 1;
         break;
      }
   
      repaint();
   }

   /// Paint the next frame of ItemListScreen.
   public void paint(Graphics g)
   {
      Image icon = null;
      String text = null;

      // animation offsets for avatar sprites.  4 positions is right:
      // up, middle, down, middle.
      int[][] iconBouncePattern = new int[][] { {0,0}, {-2, 2}, {0, 0}, {2,2} };
      // animFrame advances every 500 ms tick, so one bounce cycle takes 2 s.
      int bounceIndex = (animFrame) % 4;

      g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));

      // status bar
      int listBarX = 0;
      int listBarY = 0;
      int listBarWidth = width;
      int listBarHeight = footerHeight;
      if(statusTimer > 0)
      {
         listBarY = height - footerHeight;
         g.setColor(0x0000ff);
         g.fillRect(listBarX, listBarY, listBarWidth, listBarHeight);
         g.setColor(0x00ff00);
         g.drawString(statusText, 25, listBarY+1 , Graphics.TOP|Graphics.LEFT);
      }
      else {
         if(statusBarMode > 0) {
            listBarX = 0;
            listBarY = height - footerHeight;
            g.setColor(0x0000ff);
            g.fillRect(listBarX, listBarY, listBarWidth, listBarHeight);
            // myStatus 10 maps to icon 0, 20 to icon 1, and so on; below 10 the index is
            // negative.
            icon = sprites.getSysIcon(myStatus/10 - 1);
            g.drawImage(icon, width - 16, listBarY, Graphics.TOP|Graphics.LEFT);

            // Frames 2 and 3 of each 4-frame cycle, so the indicator blinks once per second.
            if (bounceIndex > 1)
            { // blinking indicator, drawn on every other pair of frames.

               long uin = KQQMIDlet.sessionState.getPendingCount();
               if(uin > 0)
                  g.drawImage(sprites.getSysIcon(1), 2, listBarY, Graphics.TOP|Graphics.LEFT);
               else
               {
                  uin = KQQMIDlet.sessionState.getActiveUin();
                  if(uin > 0)
                  {
                     int index = KQQMIDlet.buddyStore.indexOfUin(uin);
                     short face = KQQMIDlet.buddyStore.getFace(index);
                     icon = sprites.getEmoticon(face, 10);
                     g.drawImage(icon, 2, listBarY, Graphics.TOP|Graphics.LEFT);
                  }
               }
            }
            g.setColor(0x000000);
            if (statusBarMode == 1)
            {
               if(sourceType == 1) 
               {
                  if(viewMode != 0)
                     text = KQQMIDlet.strings.allBuddiesTitle;
                  else
                     text = KQQMIDlet.strings.onlineBuddiesTitle;
               }
               else
                  text = KQQMIDlet.strings.strangersTitle;
            }
            else
               text = KQQMIDlet.connection.getUin();
            g.drawString(text, width / 2, listBarY + 1, Graphics.TOP|Graphics.HCENTER);
         }
      }

      g.setColor(0x0000FF);
      // With no items, one empty row is still painted so the window keeps a minimum height.
      if(visibleCount == 0)
         g.fillRect(0, baseOffset, width, rowHeight);
      // for each item in list
      for(int rowSlot = 0; rowSlot < visibleCount; rowSlot++)
      {  
         int cursGridPos = rowSlot;
         int cursPosY = (baseOffset)+(cursGridPos * rowHeight);           
         int cursPosX = 10;
         short state = KQQMIDlet.buddyStore.getState(visibleIds[rowSlot]);
         short face = KQQMIDlet.buddyStore.getFace(visibleIds[rowSlot]);
         // background for focused row.
         if(cursorRow == rowSlot)
            g.setColor(0x0000FF);
         else
            g.setColor(0xFFFFFF);
         g.fillRect(0, cursPosY, width, rowHeight);

         // avatar.
         cursPosY += padding;
         long uin = KQQMIDlet.buddyStore.getUin(visibleIds[rowSlot]);
         if(KQQMIDlet.sessionState.indexOfChat(uin) >= 0)
         {
            // buddy has a chat session, bounce the avatar.
            cursPosX += iconBouncePattern[bounceIndex][0];
            cursPosY += iconBouncePattern[bounceIndex][1];
         }
         icon = sprites.getEmoticon(face, state);
         g.drawImage(icon, cursPosX, cursPosY, Graphics.TOP|Graphics.LEFT);

         // text
         cursPosX += 40;
         // Text sits one pixel above the avatar's top padding.
         cursPosY-- ;

         g.setColor(0x000000);
         text = KQQMIDlet.buddyStore.getNickname(visibleIds[rowSlot]);
         if(text.length() == 0)
            text = uin + "";
         g.drawString(text, cursPosX, cursPosY, Graphics.TOP|Graphics.LEFT);
      }//end for loop

      int contentHeight = visibleCount * rowHeight;

      // a small kludge to prevent the window from having odd size if
      // there are no buddies to show.
      if (visibleCount == 0)
         contentHeight += rowHeight;

      // Clears whatever lies between the last row and the status bar, or down to the bottom when
      // the bar is hidden.
      int emptyAreaHeight = (height - footerHeight) - (contentHeight);
      if (statusBarMode == 0)
         emptyAreaHeight += (footerHeight);
      if (emptyAreaHeight > 0)
      {
         g.setColor(0xFFFFFF);
         g.fillRect(0, contentHeight, width, emptyAreaHeight);
      }
   }

   /// Accept user input from the keypad or software buttons.  Relevant changes
   /// to the display may require repainting.
   public void keyPressed(int keycode)
   {
      switch(keycode)
      {
         case Canvas.KEY_POUND: 
            cycleState();
            break;
         case Canvas.KEY_STAR: 
            if(viewMode == 0)
               enableViewMode();
            else
               disableViewMode();
            break;
         case Canvas.KEY_NUM1: 
            pageUp();
            break;
         case Canvas.KEY_NUM2: 
            openCurrent();
            break;
         case Canvas.KEY_NUM3:
            jumpToTop(); 
            break;
         case Canvas.KEY_NUM4: 
            pageDown();
            break;
         case Canvas.KEY_NUM5: 
            readMessages();
            break;
         case Canvas.KEY_NUM6: 
            jumpToBottom(); 
            break;
         case Canvas.KEY_NUM8: 
   
            break;
         default:
            // Directional keys go through game actions so they work on any keypad layout.
            switch(getGameAction(keycode))
            {
               case Canvas.UP: 
                  int up = moveCursorUp();
                  if(up != 0)
                  {
                     // The selection already moved; the cursor moves within the page only until it
                     // reaches the top row, after which the page scrolls instead.
                     if(cursorRow > 0)
                        cursorRow--;
                     updateWindow();
                  }
                  break;
               case Canvas.DOWN: 
                  int dn = moveCursorDown();
                  if(dn != 0)
                  {
                     // At the last page row the cursor stays put and updateWindow scrolls the
                     // page.
                     if(cursorRow < pageRows - 1)
                        cursorRow++;
                     updateWindow();
                  }
                  break;
               case Canvas.LEFT: 
                  selectSourceOne(); 
                  break;
               case Canvas.RIGHT: 
                  selectSourceTwo(); 
                  break; 
               case Canvas.FIRE: 
               {  
                  int xslot = getSelectedId();
                  // -1 means the list is empty.
                  if(xslot == -1) break;
                  long uin = KQQMIDlet.buddyStore.getUin(xslot);
                 
                  if(KQQMIDlet.sessionState.indexOfChat(uin) >= 0)
                     KQQMIDlet.sessionState.showChat(true, uin);
                  else
                     KQQMIDlet.replyScreen.open(uin, false);
               }
            }
      }
   }//end keypress

   /// Flag this canvas as active for periodical repaints from 
   /// timer events in ServerPoller.
   public void activate()
   {
      active = true;
   }

   /// Periodical repaint with animation frame.   
   public void animate()
   {
      if(!active) return;
      this.animFrame++;
      if(statusTimer > 0)
        statusTimer--;
      this.repaint();
   }

   /// Check that an account maps to a valid buddy index.
   public boolean isValid(String account)
   {
      int index = KQQMIDlet.buddyStore.indexOfAccount(account);
      return (index >= 0 && index < 300);
   }

   /// Recollect the visible items and reconstruct this view.  Usually
   /// done when the view mode or list changes or buddy states update.
   public void reload()
   {
      // Until the first load succeeds, an empty primary list shows a message instead of the list.
      if(needsLoad && KQQMIDlet.buddyStore.getPrimaryCount() == 0)
      {
         KQQMIDlet.INSTANCE.showMessageForm(KQQMIDlet.strings.chatTitle, 
               KQQMIDlet.strings.emptyListText, 
               this, backCommand, null);
         return;
      }
      itemCount = KQQMIDlet.buddyStore.collectIndices(itemIds, sourceType, viewMode);
      // Restores the selection by uin, because indices shift when the list is rebuilt; if the
      // buddy is gone, selectedIndex stays as before and updateWindow clamps it.
      selectItem(KQQMIDlet.buddyStore.indexOfUin(selectedKey));
      updateWindow();
      needsLoad = false;
   }

   /// Respond to menu item selection.
   public void commandAction(Command cmd, Displayable disp)
   {
      try
      {
         if(cmd == menuCommand)
         {
            int uinIndex = getSelectedId();
            if(uinIndex >= 0)
               KQQMIDlet.chatStore.showUser(KQQMIDlet.buddyStore.getUin(uinIndex));
            else
               KQQMIDlet.chatStore.showUser(0);
            return;
         }
         if(cmd == exitCommand)
         {
            KQQMIDlet.INSTANCE.showMessageForm(KQQMIDlet.strings.chatTitle, KQQMIDlet.strings.logoutPrompt,  this, logoutCommand, backCommand);
            return;
         }
         if(cmd == backCommand)
         {
            KQQMIDlet.display.setCurrent(this);
            return;
         }
         // Logout order: local state is cleared before logging out, then the buddy store is saved.
         if(cmd == logoutCommand)
         {
            KQQMIDlet.buddyStore.deactivate();
            KQQMIDlet.sessionState.clear();
            KQQMIDlet.poller.endWait();
            KQQMIDlet.INSTANCE.showMessageForm(KQQMIDlet.strings.chatTitle, KQQMIDlet.strings.loggingOutText, this, null, null);
            KQQMIDlet.connection.logout(KQQMIDlet.chatStore);
            KQQMIDlet.buddyStore.save();
            return;
         }
      }
      catch(Exception e)
      {
         return;
      }
   }

   /// Update the scroll position in itemIds and show objects within that
   /// slice.  i.e. the viewable window on the scrolling list.
   private void updateWindow()
   {
      if(itemCount == 0)
      {
         visibleCount = 0;
         for(int i = 0; i < slotCount; i++)
            visibleIds[i] = -1;
         selectedKey = 0;
         this.repaint();
         return;
      }
      if(selectedIndex >= itemCount)
         selectedIndex = itemCount - 1;

      int begin = 0;
      int end = itemCount;

      // Everything fits on one page, so the cursor row equals the index.
      if((itemCount - begin) < pageRows)
      {
         cursorRow = selectedIndex;
      }
      else
      {
         begin = (selectedIndex - cursorRow);
         if(begin < 0)
         {
            begin = 0;
            cursorRow = (selectedIndex - begin);
         }
         if((begin + pageRows) <= itemCount)
            end = begin + pageRows;
         else
         {
            // Near the end the page is pinned to the last pageRows items. Example: 12 items, 4
            // rows, index 10, cursorRow 0 gives begin 10, diff 2, begin 8, cursorRow 2.
            int diff = (begin + pageRows) - itemCount;
            cursorRow += diff;
            begin = itemCount - pageRows;
            end = itemCount;
         }
      }
      visibleCount = end - begin;
      for(int i = begin; i < end; i++)
         visibleIds[i-begin] = itemIds[i];
      for(int i = end; i < slotCount; i++)
         visibleIds[i] = -1;
      // During the first load selectedKey is left alone so reload() can still use it to find the
      // earlier selection.
      if(!needsLoad)
      {
         int uinIndex = getSelectedId();
         if(uinIndex >= 0)
            selectedKey = KQQMIDlet.buddyStore.getUin(uinIndex);
         else
            selectedKey = 0;
      }
      this.repaint();
   }

   /// Move to the previous item in itemIds.
   private int moveCursorUp()
   {
      if(selectedIndex > 0)
      {
         selectedIndex--;
         return 1;
      }
      return 0;
   }

   /// Move to the next item in itemIds.
   private int moveCursorDown()
   {
      if((selectedIndex + 1 ) < itemCount)
      {
         selectedIndex++;
         return 1;
      }
      return 0;
   }
  
   /// Flag if there are items above this page in itemIds.
   public int canScrollUp()
   {
      if((selectedIndex - cursorRow) > 0)
         return 1;
      else
         return 0;
   }

   /// Flag if there are items below this page in itemIds.
   public int canScrollDown()
   {
      // Compares the index of the page's first row with the last possible page start.
      if((selectedIndex - cursorRow) >= (itemCount - pageRows))
         return 0;
      else
         return 1;
   }

   /// Retrieve the currently selected item id.  
   public int getSelectedId()
   {
      if(selectedIndex >= itemCount)
         return -1;
      return itemIds[selectedIndex];
   }

   /// Switch to the primary source and reload.
   public void selectSourceOne()
   {
      if(sourceType != 1)
      {
         sourceType = 1;
         selectedIndex = 0;
         cursorRow = 0;
         this.reload();
      } 
   }

   /// Switch to the secondary source and reload.
   public void selectSourceTwo()
   {
      if(sourceType != 2)
      {
         sourceType = 2;
         selectedIndex = 0;
         cursorRow = 0;
         this.reload();
      } 
   }

   /// Move the cursor to the top of the list.
   public void jumpToTop()
   {
      // nothing to do when the list is empty
      if (getSelectedId() == -1)
          return;
      selectedIndex = 0;
      cursorRow = 0;
      updateWindow();
   }

   /// Move the cursor to the bottom of the list.
   public void jumpToBottom()
   {
      // nothing to do when the list is empty
      if (getSelectedId() == -1)
          return;
      selectedIndex = itemCount - 1;
      // updateWindow clamps this when the list is shorter than a page.
      cursorRow = pageRows - 1;
      updateWindow();
   }
  
   /// Move the cursor to the buddy of the active chat, if there is one.
   public void openCurrent()
   {
      long openUin = KQQMIDlet.sessionState.getActiveUin();
      if(openUin == 0)
         return;
      int uinIdx = KQQMIDlet.buddyStore.indexOfUin(openUin);
      switch(KQQMIDlet.buddyStore.listTypeOf(uinIdx))
      {
         case 1:        
            selectSourceOne();
            // The buddy may be hidden while offline, so the filter is changed to show it.
            if(KQQMIDlet.buddyStore.isOnline(uinIdx) == 0)
               enableViewMode();
            break;
         case 2:
            selectSourceTwo();
            break;
         default:
            return;
      }
      selectItem(uinIdx);
      updateWindow();
   }

   /// Move the cursor to the specified buddy in the current view.
   private int selectItem(int uinId)
   {
      for(int i = 0; i < itemCount; i++)
      {
         if(itemIds[i] == uinId)
         {
            selectedIndex = i;
            return 1;
         }
      }
      return 0;
   }

   /// Scroll list up one page.
   public void pageUp() //change selected index in itemIds
   {
      if(canScrollUp() == 0)
         return;

      selectedIndex -= pageRows;

      if(selectedIndex < 0)
         selectedIndex = 0;

      // If the jump would put the cursor above the list start, snap to the very first item
      // instead.
      if(selectedIndex < cursorRow)
      {
         cursorRow = 0;
         selectedIndex = 0;
      }
      updateWindow();
   }

   /// Scroll list down one page.
   public void pageDown()//change selected index in itemIds
   {
      if(canScrollDown() == 0)
         return;

      selectedIndex += pageRows;
      if(selectedIndex >= itemCount)
         selectedIndex = itemCount-1;

      // If too few items remain below to fill the page under the cursor, snap to the last item at
      // the bottom row.
      if(itemCount-selectedIndex < pageRows-cursorRow)
      {
         cursorRow = pageRows-1;
         selectedIndex = itemCount-1;
      }
      updateWindow();
   }

   /// Set the view mode setting to 1 and reload.
   public void enableViewMode()
   {
      viewMode = 1;
      reload(); 
   }

   /// Set the view mode setting to 0 and reload.
   public void disableViewMode()
   {
       viewMode = 0;
       reload(); 
   }

   /// Ask the session state to show a chat, with no buddy given.
   public void readMessages()
   { 
      KQQMIDlet.sessionState.showChat(false, 0L);
   }
}
