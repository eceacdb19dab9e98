/*
 * Drives the client's periodic work from one 500 ms timer and handles replies to list and status
 * queries. Each tick advances the progress display, the buddy list animation and the connection,
 * and at fixed tick counts refreshes session and buddy data. A LIST reply during login fills the
 * store and starts waiting, after which run() sends a status query every 120 or 360 ticks.
 * QUERY_STAT replies then update buddy states. handleTimeout() switches run() into a countdown
 * that ends the application.
 */
package unnamed;

import com.nokia.mid.appl.kqq.KQQMIDlet;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Displayable;

public class ServerPoller extends TimerTask implements TextCallback
{
   private Timer timer = null;
   /**
    * Shared by the modulo jobs and the wait timer, so each reset by beginWait or a status query
    * also shifts when the 10- and 30-tick jobs fall.
    */
   private int tickCount = 0;
   private boolean longWait = false;
   public boolean firstQuery = true;
   private boolean waiting = false;
   /**
    * Zero means normal ticking; once handleTimeout sets it, it is never cleared, so run() only
    * counts down from then on.
    */
   private int retryCount = 0;

   public void onIdle() {}

   public void showBuddyList()
   {
      KQQMIDlet.display.setCurrent(KQQMIDlet.buddyList);
      KQQMIDlet.buddyList.activate();
   }

   public Displayable getCanvas() { return KQQMIDlet.buddyList;     }

   public void handleTimeout()
   {
      // The first timeout starts the countdown in run(); a second timeout before the countdown
      // ends quits at once.
      if(retryCount == 0)
         retryCount = 1;
      else
         KQQMIDlet.INSTANCE.quitApp();
   }

   public void start()
   {
      if(timer == null)
      {
         timer = new Timer();
         // First run after 500 ms, then every 500 ms; all tick counts in run() assume this rate.
         timer.schedule(this, 500, 500);
      }
   }

   public void stop()
   {
      if(timer != null)
      {
         timer.cancel();
         timer = null;
      }
   }

   public void beginWait()
   {
      // Guarded so a repeated beginWait does not push back a query that is already pending.
      if(!waiting)
      {
         tickCount = 0;
         waiting = true;
      }
   }

   public void endWait()
   {
      waiting = false;
      longWait = false;
   }

   public void run()
   {
      if(retryCount != 0)
      {
         // Counts up from 1 and quits on the tick that takes it past 30, about 15 seconds after
         // the first timeout.
         if(++retryCount > 30)
            KQQMIDlet.INSTANCE.quitApp();
         return;
      }

      tickCount++;

      KQQMIDlet.INSTANCE.updateProgress();
      KQQMIDlet.buddyList.animate();
      KQQMIDlet.connection.tick();

      // Every 30 ticks, about 15 seconds; the buddy fetch below runs every 10 ticks, about 5
      // seconds.
      if(tickCount % 30 == 0)
         KQQMIDlet.sessionState.periodicUpdate();

      if(tickCount % 10 == 0)
         KQQMIDlet.buddyStore.fetchNext();

      if(waiting)
      {
         // Ticks are 500 ms apart: query status every 60 seconds,
         // or every 3 minutes once a status reply has arrived.
         int waitTime = longWait ? 360 : 120; 
         if(tickCount >= waitTime)
         {
            tickCount = 0;
            KQQMIDlet.connection.queryStatus(this);
         }
      }
   }

   public void applyStat(String account, String status)
   {
      KQQMIDlet.buddyStore.setState(account, status);
      KQQMIDlet.buddyList.reload();
   }

   public void onMessage(String body)
   {
      String cmd = SettingsStore.getParam("CMD", body).toUpperCase();
      String status  = SettingsStore.getParam("RES", body);

      // A bad SN number drops the reply silently; any other exception is reported as a connection
      // failure.
      try
      {
         int paramCount = 0;

         // SN gives the entry count, and UN, FC, ST and NK are parallel CSV lists that must each
         // split into exactly that many values. For example, SN=2 with UN=a,b but FC=1 drops the
         // whole reply before anything is stored.
         if(cmd.equals("QUERY_STAT") && status.equals("0"))
         {
            longWait = true;
            String statCount = SettingsStore.getParam("SN", body);

            String csvAccount = SettingsStore.getParam("UN", body);
            String csvFace    = SettingsStore.getParam("FC", body);
            String csvStatus  = SettingsStore.getParam("ST", body);
            String csvNick    = SettingsStore.getParam("NK", body);

            int expectedCount = Integer.parseInt(statCount);

            if (expectedCount > 0)
            {
               String[] accounts = new String[expectedCount];
               paramCount = SettingsStore.splitCsv(accounts, csvAccount);
               if(paramCount != expectedCount) return;

               String[] faces = new String[expectedCount];
               paramCount = SettingsStore.splitCsv(faces, csvFace);
               if(paramCount != expectedCount) return;

               String[] statuses = new String[expectedCount];
               paramCount = SettingsStore.splitCsv(statuses, csvStatus);
               if(paramCount != expectedCount) return;

               String[] nicks = new String[expectedCount];
               paramCount = SettingsStore.splitCsv(nicks, csvNick);
               if(paramCount != expectedCount) return;

               if(KQQMIDlet.buddyStore.updateItems(accounts, nicks, faces, statuses) < 0)
                  return;

            }

            // The store reloads only after the first successful status reply; later replies just
            // update states.
            if (firstQuery)
            {
               firstQuery = false;
               KQQMIDlet.buddyStore.reload();
            }

            KQQMIDlet.sessionState.onStatusReceived();
         } 
         else if(cmd.equals("LIST") && status.equals("0"))
         {
            // LIST replies that arrive outside login are ignored.
            if(!KQQMIDlet.INSTANCE.loggingIn)
               return;

            String extraCount = SettingsStore.getParam("SN", body);
            int expectedCount = Integer.parseInt(extraCount);
            // Stored even when the count is zero, before the account list is checked.
            KQQMIDlet.buddyStore.extraCount = expectedCount;

            if (expectedCount > 0)
            {
               String csvAccount = SettingsStore.getParam("UN", body);
               String[] accounts = new String[expectedCount];
               paramCount = SettingsStore.splitCsv(accounts, csvAccount);
               if(paramCount != expectedCount) return;
            
               if(KQQMIDlet.buddyStore.addItems(accounts) < 0)
                  return;
            }

            // Also after a lost connection, whose new login refills the cleared store.
            KQQMIDlet.buddyList.reload();

            KQQMIDlet.INSTANCE.resumeSession();
            KQQMIDlet.connection.queryStatus(this);
            // Arms the wait so run() repeats the status query that was just sent.
            beginWait();
         }
      }
      catch(NumberFormatException e) {  }
      catch(Exception e) { KQQMIDlet.INSTANCE.onStatus(null); return; }
   }

   public void onStatus(String body)
   {
       // connection failed
       KQQMIDlet.INSTANCE.onStatus(null);
   }
}
