/*
 * Connects HelpActivity to its inflated views. The constructor looks up each view, stores the four
 * that HelpActivity keeps as fields, and gives each view a debouncing click listener that calls
 * the matching handler on the activity. Twelve views are required; six are looked up only if
 * present, matching the handler marked @Optional. Each view is also kept in a private field so
 * unbind can remove its listener and drop the references. unbind may run only once, after which
 * the activity's view fields are null.
 */
package guru.gnom_dev.ui.activities.tutorial;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import guru.gnom_dev.R;

public class HelpActivity_ViewBinding implements Unbinder {
  /**
   * Cleared first in unbind, so null here means the bindings were already released.
   */
  private HelpActivity target;

  /**
   * One field per bound view, kept only so unbind can detach its listener; the six optional ones
   * stay null when their view is absent.
   */
  private View view2131298160;

  private View view2131298245;

  private View view2131298075;

  private View view2131297433;

  private View view2131297739;

  private View view2131298196;

  private View view2131298271;

  private View view2131297861;

  private View view2131297115;

  private View view2131297723;

  private View view2131297116;

  private View view2131297122;

  private View view2131297479;

  private View view2131297812;

  private View view2131297680;

  private View view2131297971;

  private View view2131296629;

  private View view2131296697;

  public HelpActivity_ViewBinding(HelpActivity target) {
    // Searches the window's decor view, so the activity's content view must already be set or the
    // required lookups below throw.
    this(target, target.getWindow().getDecorView());
  }

  public HelpActivity_ViewBinding(final HelpActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws when the id is not found, putting the description text, which names
    // the field and method needing the view, into the message.
    view = Utils.findRequiredView(source, R.id.tutorialButton, "method 'onTutorialButtonClick'");
    target.tutorialButton = view;
    view2131298160 = view;
    // DebouncingOnClickListener drops clicks that arrive before the main thread re-enables it
    // after the previous one, so a double tap does not fire a handler twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTutorialButtonClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.waImageView, "method 'onWaChatClick'");
    target.waImageView = view;
    view2131298245 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onWaChatClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.tgImageView, "method 'onTgChatClick'");
    target.tgImageView = view;
    view2131298075 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTgChatClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.maxImageView, "field 'maxImageView' and method 'onMaxChatClick'");
    target.maxImageView = view;
    view2131297433 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMaxChatClick();
      }
    });
    // From here on, the required views are not stored on the activity; only the listener is set
    // and the view is kept for unbind.
    view = Utils.findRequiredView(source, R.id.qaButton, "method 'onQAClick'");
    view2131297739 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onQAClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.updateButton, "method 'onUpdateClick'");
    view2131298196 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onUpdateClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.writeEmailButton, "method 'onWriteEmailButtonClick'");
    view2131298271 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onWriteEmailButtonClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.sendLogButton, "method 'onSendLogButtonClick'");
    view2131297861 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSendLogButtonClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.gotoBlogButton, "method 'onGotoBlogButtonClick'");
    view2131297115 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onGotoBlogButtonClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.privacyPolicyButton, "method 'onPrivatcyPolicyClick'");
    view2131297723 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPrivatcyPolicyClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.gotoInstaButton, "method 'onGotoInstaButtonClick'");
    view2131297116 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onGotoInstaButtonClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.gotoVideoButton, "method 'onGotoVideoButtonClick'");
    view2131297122 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // The clicked view is passed through, as the handler takes a View parameter.
        target.onGotoVideoButtonClick(p0);
      }
    });
    // Optional views use plain findViewById and are skipped when null, so a layout without this
    // button still binds without error.
    view = source.findViewById(R.id.startWorkButton);
    if (view != null) {
      view2131297971 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          // All six optional buttons share onArticleClick, which picks the page from p0's id.
          target.onArticleClick(p0);
        }
      });
    }
    view = source.findViewById(R.id.scheduleButton);
    if (view != null) {
      view2131297812 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onArticleClick(p0);
        }
      });
    }
    view = source.findViewById(R.id.personalizationButton);
    if (view != null) {
      view2131297680 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onArticleClick(p0);
        }
      });
    }
    view = source.findViewById(R.id.callPanelButton);
    if (view != null) {
      view2131296629 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onArticleClick(p0);
        }
      });
    }
    view = source.findViewById(R.id.clientDatesButton);
    if (view != null) {
      view2131296697 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onArticleClick(p0);
        }
      });
    }
    view = source.findViewById(R.id.msgAfterMeetingButton);
    if (view != null) {
      view2131297479 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onArticleClick(p0);
        }
      });
    }
  }

  @Override
  public void unbind() {
    HelpActivity target = this.target;
    // A second unbind finds target null and throws, since everything below was already released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulls the activity's view fields so it holds no views after unbinding; the handlers must not
    // use them afterwards.
    target.tutorialButton = null;
    target.waImageView = null;
    target.tgImageView = null;
    target.maxImageView = null;

    // Required listeners are removed without a check, since the constructor would have thrown had
    // any of these views been missing.
    view2131298160.setOnClickListener(null);
    view2131298160 = null;
    view2131298245.setOnClickListener(null);
    view2131298245 = null;
    view2131298075.setOnClickListener(null);
    view2131298075 = null;
    view2131297433.setOnClickListener(null);
    view2131297433 = null;
    view2131297739.setOnClickListener(null);
    view2131297739 = null;
    view2131298196.setOnClickListener(null);
    view2131298196 = null;
    view2131298271.setOnClickListener(null);
    view2131298271 = null;
    view2131297861.setOnClickListener(null);
    view2131297861 = null;
    view2131297115.setOnClickListener(null);
    view2131297115 = null;
    view2131297723.setOnClickListener(null);
    view2131297723 = null;
    view2131297116.setOnClickListener(null);
    view2131297116 = null;
    view2131297122.setOnClickListener(null);
    view2131297122 = null;
    // Optional views may never have been found, so each one is checked before its listener is
    // removed.
    if (view2131297971 != null) {
      view2131297971.setOnClickListener(null);
      view2131297971 = null;
    }
    if (view2131297812 != null) {
      view2131297812.setOnClickListener(null);
      view2131297812 = null;
    }
    if (view2131297680 != null) {
      view2131297680.setOnClickListener(null);
      view2131297680 = null;
    }
    if (view2131296629 != null) {
      view2131296629.setOnClickListener(null);
      view2131296629 = null;
    }
    if (view2131296697 != null) {
      view2131296697.setOnClickListener(null);
      view2131296697 = null;
    }
    if (view2131297479 != null) {
      view2131297479.setOnClickListener(null);
      view2131297479 = null;
    }
  }
}
