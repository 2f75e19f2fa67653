// Stands in for appcompat-v7's AlertDialog under its shrunk names: c.a is its Builder, the Builder's
// field a its parameters (a the Context, f the title). appcompat can't run here, so the dialog it
// builds is the framework's android.app.AlertDialog.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c {
	private c() {
	}

	public static class p {
		public final Context a;
		public CharSequence f;

		p(Context context) {
			a = context;
		}
	}

	public static class a {
		public final p a;
		private View view;
		private CharSequence message;
		private DialogInterface.OnClickListener positive, negative;
		private DialogInterface.OnCancelListener cancel;

		public a(Context context) {
			a = new p(context);
		}

		// content view
		public a a(View view) {
			this.view = view;
			return this;
		}

		// OK button
		public a a(DialogInterface.OnClickListener listener) {
			positive = listener;
			return this;
		}

		// Cancel button
		public a b(DialogInterface.OnClickListener listener) {
			negative = listener;
			return this;
		}

		public a a(DialogInterface.OnCancelListener listener) {
			cancel = listener;
			return this;
		}

		// message
		public a b(String message) {
			this.message = message;
			return this;
		}

		// create
		public AlertDialog a() {
			AlertDialog.Builder builder = new AlertDialog.Builder(a.a).setTitle(a.f).setMessage(message)
					.setView(view).setOnCancelListener(cancel);
			if (positive != null) {
				builder.setPositiveButton(android.R.string.ok, positive);
			}
			if (negative != null) {
				builder.setNegativeButton(android.R.string.cancel, negative);
			}
			return builder.create();
		}
	}
}
