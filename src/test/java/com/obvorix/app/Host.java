package com.obvorix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the system's part in the tests: runs the services that the code starts, and records the
 * local broadcasts of the given actions.
 */
final class Host
{
   static final String EXTRA = "com.obvorix.app.extra.";

   final Application app = RuntimeEnvironment.getApplication();
   private final List<Intent> received = new ArrayList<>();

   Host(String... actions)
   {
      // The process-wide LocalBroadcastManager would outlive the test, with every receiver of the
      // services of earlier tests: each test starts a new one.
      try
      {
         Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
         instance.setAccessible(true);
         instance.set(null, null);
      }
      catch (ReflectiveOperationException e)
      {
         throw new AssertionError(e);
      }
      IntentFilter filter = new IntentFilter();
      for (String action : actions)
      {
         filter.addAction(action);
      }
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
      {
         @Override
         public void onReceive(Context context, Intent intent)
         {
            received.add(intent);
         }
      }, filter);
   }

   /** The broadcasts of this action received and not yet awaited */
   List<Intent> got(String action)
   {
      List<Intent> result = new ArrayList<>();
      for (Intent intent : received)
      {
         if (action.equals(intent.getAction()))
         {
            result.add(intent);
         }
      }
      return result;
   }

   /** Waits for the next broadcast of this action and takes it */
   Intent await(String action)
   {
      await(() -> !got(action).isEmpty());
      Intent intent = got(action).get(0);
      received.remove(intent);
      return intent;
   }

   /** Runs the main looper until the condition holds, while worker threads go on */
   static void await(Callable<Boolean> condition)
   {
      try
      {
         for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5))
         {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
            {
               return;
            }
         }
      }
      catch (Exception e)
      {
         throw new AssertionError(e);
      }
      fail("timed out");
   }

   /** Starts the next service that the code started, of the given class, as the system would */
   <T extends Service> T runNext(Class<T> type)
   {
      Intent intent = shadowOf(app).getNextStartedService();
      assertNotNull("no service started", intent);
      assertEquals(type.getName(), intent.getComponent().getClassName());
      return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
   }
}
