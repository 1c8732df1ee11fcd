/*
 * Runs the app's start screen: a chain of intro animations ends on a randomly worded confirmation
 * button, while a Parse account is ensured and the server's version record is fetched in the
 * background. Three flags gate the menu: versionReady from the version fetch, userInfoReady from
 * the account path, and playerReady from tapping that button. Whichever finishes last calls
 * allReady. allReady shows the main menu, a maintenance notice or an update prompt, or on a
 * recorded error shows a retry message and restarts the failed task. Accounts are random username
 * and password pairs that are signed up, logged in, then linked to this device's installation.
 */
package com.bririra.werewolfmafia;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.parse.GetCallback;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

public class MainActivity extends AbstractActivity {
	/**
	 * Extra key under which goToPlayerScreen passes isNarratorPressed to PlayerActivity.
	 */
	private static final String ISNARRATORPRESSED = "com.cyanided.wwmafia.ISNARRATORPRESSED";
	/**
	 * Boolean extra that onNewIntent checks; when true, the enjoyment and rating dialogs open.
	 */
	private static final String RATE = "com.cyanided.wwmafia.RATE";
	/**
	 * allReady compares this against the server's "current" number; the app counts as up to date
	 * while the server value is 1.21 or lower.
	 */
	private static final double thisVersion = 1.21;
	// UI fields
	private Button narratorButton;
	private Button playerButton;
	private Button rulesButton;
	private Button faqButton;
	private Button cardsButton;
	private View wolfHead;
	private Button flexibleButton;
	private LinearLayout ll_flexible_button;
	private TextView welcomeLetsBegin;
	private TextView playerRoleText;
	private TextView syncNotification;
	private TextView locationServices;
	private TextView topInfoText;
	private TextView versionText;
	private TextView werewolfMafia;
	private ImageView group;
	private ProgressBar spinner;

	private boolean downForMaintenance;
	private boolean updateRequired;
	private boolean versionReady;
	private boolean playerReady;
	private boolean userInfoReady;
	private boolean isNarratorPressed;

	/**
	 * Last error of the version fetch and of the account path, null after a success. allReady
	 * takes any non-null one as a reason to show the connecting screen and retry.
	 */
	private ParseException error_version;
	private ParseException error_user;
	private ParseUser currentUser;
	private ParseObject versionObject;
	private String savedId;
	private String savedPassword;
	private String storedId;

	private RandomString randomStringGenerator;

	/**
	 * Static, so it is shared by every instance of this activity; it is true between onStart and
	 * onStop. errorGenerating reads it to decide whether to schedule another retry.
	 */
	static boolean active = false;

	@Override
	public void onStart() {
		super.onStart();
		active = true;
	}

	@Override
	public void onStop() {
		super.onStop();
		active = false;
	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_main );
		// The cached account, if any. initialiseUIFields reads its nickname to pick the button
		// text, so it must be set before that call.
		currentUser = ParseUser.getCurrentUser( );

		linkAllUIFields( );// Assigns instance variables to UI components
		initialiseUIFields( );// Sets attributes on UI components and gets
		// ready

		updateRequired = false;
		versionReady = false;
		playerReady = false;
		isNarratorPressed = false;

		randomStringGenerator = new RandomString( 25 );

		// With a cached account the user counts as ready at once, while a background query checks
		// that the account still exists on the server. Without one, a new account is generated,
		// and userInfoReady stays false until that account is logged in and linked.
		if ( currentUser != null )
		{
			Log.d( "Main", "current user found." );
			ParseQuery<ParseUser> query = ParseUser.getQuery( );
			query.whereEqualTo( "username",
					currentUser.getUsername( ) );
			query.getFirstInBackground( new GetCallback<ParseUser>( )
			{

				@Override
				public void done( ParseUser foundUser, ParseException e )
				{
					// A user the server doesn't find, or whose session it no longer knows, is gone
					// from it, so a new random account replaces it. Any other error (the server
					// away) keeps the cached account.
					if ( foundUser != null )
					{
						Log.d( "Main",
								"Success, I exist so it's all good" );
						// A leftover game pointer on the account is removed and saved in the
						// background, so the user starts with none.
						if ( currentUser.getParseObject( "game" ) != null )
						{
							Log.d( "Main", "Setting game to nil" );
							currentUser.remove( "game" );
							currentUser.saveInBackground( );
						}
					} else if ( e.getCode( ) == ParseException.OBJECT_NOT_FOUND
							|| e.getCode( ) == ParseException.INVALID_SESSION_TOKEN )
					{
						Log.d( "Main", "Recreating user." );
						generateUserIfNeeded( );
					}

				}

			} );

			userInfoReady = true;
			Log.d( "Main", "Current user found" );

			if ( versionReady && userInfoReady && playerReady )
			{
				allReady( );
			}
		} else
		{
			Log.d( "Main", "Saved id and password not found" );
			generateUserIfNeeded( );

		}
		// Both intro texts start invisible for startGroupZoom to animate, and the version fetch
		// starts alongside the animation.
		topInfoText.setVisibility( View.INVISIBLE );
		locationServices.setVisibility( View.INVISIBLE );
		hideViews( );
		startGroupZoom( );
		getVersion( );
	}

	@Override
	protected void onNewIntent( Intent intent )
	{
		Log.d( "MainActivity", "onNewIntent is called!" );
		// Only an intent carrying RATE as true opens the dialogs; when the extra is absent,
		// getBoolean yields false, so such intents pass straight on.
		if ( intent.getExtras( ) != null && intent.getExtras( )
				.getBoolean( RATE ) )
		{
			askIfEnjoying( );
		}
		super.onNewIntent( intent );
	}

	private void askIfEnjoying( )
	{
		Log.d( "MainActivity", "Asked if enjoying" );
		String title = "And now, a popup";
		// The title greets the user by nickname when one is set; a null or empty nickname keeps
		// the generic title.
		if ( currentUser != null )
		{

			String nickname = currentUser.getString( "nickname" );
			if ( nickname != null && !nickname.equals( "" ) )
			{
				title = "Hey " + nickname + "!";
			}
		}
		new AlertDialog.Builder( new ContextThemeWrapper( this,
				R.style.AlertDialogCustom ) )
				.setIcon( 0 )
				.setTitle( title )
				.setMessage( "Enjoying Werewolf Mafia?" )
				.setPositiveButton( "It's good!",
						new DialogInterface.OnClickListener( )
						{

							@Override
							public void onClick( DialogInterface dialog,
									int which )
							{
								askForAppRating( );
							}
						} )
				.setNegativeButton( "It's bad!", null ).show( );
	}

	private void askForAppRating( )
	{
		// Marks this installation as having been asked for a rating
		ParseInstallation install = ParseInstallation
				.getCurrentInstallation( );
		// The flag is saved before the rating dialog appears, so choosing "Go away" still leaves
		// the installation marked.
		install.put( "userRated", true );
		install.saveInBackground( );

		new AlertDialog.Builder( new ContextThemeWrapper( this,
				R.style.AlertDialogCustom ) )
				.setIcon( 0 )
				.setTitle( "Woohoo!" )
				.setMessage( "Got a minute between games to give a rating?" )
				.setPositiveButton( "Ok, sure!",
						new DialogInterface.OnClickListener( )
						{

							@Override
							public void onClick( DialogInterface dialog,
									int which )
							{
								goToPlayStore( );
							}
						} )
				.setNegativeButton( "Go away", null ).show( );
	}

	private void goToPlayStore( )
	{
		Uri uri = Uri.parse( "market://details?id=" + this.getPackageName( ) );
		Intent goToMarket = new Intent( Intent.ACTION_VIEW, uri );
		// These flags open the store as its own document and task, and keep it out of this task's
		// back stack.
		goToMarket.addFlags( Intent.FLAG_ACTIVITY_NEW_DOCUMENT
				| Intent.FLAG_ACTIVITY_NO_HISTORY
				| Intent.FLAG_ACTIVITY_MULTIPLE_TASK );

		// The store app's market URI is tried first; if no activity handles it,
		// ActivityNotFoundException sends the same package to the store's web page instead.
		try
		{
			startActivity( goToMarket );
		} catch ( ActivityNotFoundException e )
		{
			startActivity( new Intent(
					Intent.ACTION_VIEW,
					Uri.parse( "http://play.google.com/store/apps/details?id="
							+ this.getPackageName( ) ) ) );
		}
	}

	/**
	 * Puts every menu and status view out of sight before the intro. ll_flexible_button stays
	 * VISIBLE and only its button is INVISIBLE, so the button's space is held until setSplash
	 * fades it in.
	 */
	private void hideViews( )
	{
		werewolfMafia.setVisibility( View.GONE );
		syncNotification.setVisibility( View.GONE );
		ll_flexible_button.setVisibility( View.VISIBLE );
		flexibleButton.setVisibility( View.INVISIBLE );
		narratorButton.setVisibility( View.GONE );
		playerButton.setVisibility( View.GONE );
		rulesButton.setVisibility( View.GONE );
		faqButton.setVisibility( View.GONE );
		cardsButton.setVisibility( View.GONE );
		welcomeLetsBegin.setVisibility( View.GONE );
		playerRoleText.setVisibility( View.GONE );
		versionText.setVisibility( View.GONE );
		spinner.setVisibility( View.GONE );
		wolfHead.setVisibility( View.GONE );
	}

	private void startGroupZoom( )
	{
		// Each stage starts the next from its onAnimationEnd: fadeandzoom1 on the group image,
		// then the title shows and fadeandzoom2 runs on the group, then both intro texts fade, and
		// the end of topInfoText's fade calls setSplash. Only topInfoText's animation has a
		// listener, so the fade on locationServices does not drive the chain.
		Animation fadeAndZoom = AnimationUtils
				.loadAnimation( this, R.anim.fadeandzoom1 );
		fadeAndZoom.setRepeatCount( 1 );
		fadeAndZoom.setAnimationListener( new Animation.AnimationListener( )
		{

			@Override
			public void onAnimationStart( Animation animation )
			{
			}

			@Override
			public void onAnimationEnd( Animation animation )
			{
				werewolfMafia.setVisibility( View.VISIBLE );
				Animation fadeAndZoom = AnimationUtils.loadAnimation(
						MainActivity.this, R.anim.fadeandzoom2 );
				fadeAndZoom.setRepeatCount( 1 );
				fadeAndZoom.setAnimationListener( new Animation.AnimationListener( )
				{
					@Override
					public void onAnimationStart( Animation animation )
					{
					}

					@Override
					public void onAnimationEnd( Animation animation )
					{
						Animation locationservices = AnimationUtils
								.loadAnimation( MainActivity.this,
										R.anim.medfadein );
						locationservices.setRepeatCount( 1 );
						Animation welcometotheworld = AnimationUtils
								.loadAnimation( MainActivity.this,
										R.anim.medfadein );
						welcometotheworld.setRepeatCount( 1 );

						locationservices
								.setAnimationListener( new Animation.AnimationListener( )
								{

									@Override
									public void onAnimationEnd(
											Animation animation )
									{
										setSplash( );
									}

									@Override
									public void onAnimationStart(
											Animation animation )
									{
									}

									@Override
									public void onAnimationRepeat(
											Animation animation )
									{
									}

								} );
						topInfoText.startAnimation( locationservices );
						locationServices.startAnimation( welcometotheworld );
					}

					@Override
					public void onAnimationRepeat( Animation animation )
					{
					}
				} );
				group.startAnimation( fadeAndZoom );
			}

			@Override
			public void onAnimationRepeat( Animation animation )
			{
			}
		} );
		group.startAnimation( fadeAndZoom );
	}

	private void generateUserIfNeeded( )
	{
		// Always creates a fresh account, whatever the current one. Username and password both
		// come from the generator built in onCreate, so randomStringGenerator must be set before
		// any call here.
		String id = getRandomId( );
		String password = getRandomId( );// Not 'secure', but fine for our
		// purposes

		saveUser( id, password );
	}

	private void loginWithId( final String newId, final String password )
	{
		// The account is looked up by username before logging in. If the lookup returns no user,
		// for any reason including a failed request, a new random account is generated rather than
		// retrying this one.
		ParseQuery<ParseUser> query = ParseUser.getQuery( );
		query.whereEqualTo( "username", newId );

		query.getFirstInBackground( new GetCallback<ParseUser>( ) {
			@Override
			public void done( ParseUser player, ParseException error )
			{
				if ( player != null )
				{
					Log.d( "Main", "User exists" );

					ParseUser.logInInBackground( newId,
							password,
							new LogInCallback( ) {
								public void done( ParseUser user,
										ParseException e )
								{
									if ( user != null )
									{
										// On success the account becomes currentUser and
										// matchInstallation takes over; userInfoReady is set only
										// once the installation link is done.
										currentUser = user;
										matchInstallation( );
									}
									// A login failure is recorded here, and allReady retries
									// account creation when it sees it. The ready flag is set on
									// that error, as for the version, so allReady is reached.
									error_user = e;
									if ( e != null )
									{
										userInfoReady = true;
										if ( versionReady && playerReady )
											allReady( );
									}
								}
							} );
				} else
				{
					Log.d( "Main", "User don't exist" );
					generateUserIfNeeded( );
				}
			}

		} );

	}

	private String getRandomId( )
	{
		return randomStringGenerator.nextString( );
	}

	private void getVersion( )
	{

		// Fetches the single Version row by its fixed object id. versionReady is set even on
		// failure, and error_version is overwritten each time, so a later success clears an
		// earlier error. allReady calls this again on error, so the fetch repeats until it
		// succeeds.
		ParseQuery<ParseObject> query = ParseQuery.getQuery( "Version" );
		query.getInBackground( "4OPtoP41Ah", new GetCallback<ParseObject>( ) {
			@Override
			public void done( ParseObject version, ParseException error )
			{
				if ( error == null )
					versionObject = version;
				error_version = error;
				versionReady = true;
				if ( versionReady && playerReady && userInfoReady )
					allReady( );
			}
		} );
	}

	private void linkAllUIFields( )
	{
		// Must run before initialiseUIFields, which writes to these views.
		syncNotification = (TextView) findViewById( R.id.sync_notification );
		locationServices = (TextView) findViewById( R.id.location_services );
		flexibleButton = (Button) findViewById( R.id.flexible_button );

		ll_flexible_button = (LinearLayout) findViewById( R.id.ll_flexible_button );
		topInfoText = (TextView) findViewById( R.id.top_info_text );
		spinner = (ProgressBar) findViewById( R.id.spinner_main );

		narratorButton = (Button) findViewById( R.id.button_narrator );
		playerButton = (Button) findViewById( R.id.button_player );
		welcomeLetsBegin = (TextView) findViewById( R.id.welcome_lets_begin );
		playerRoleText = (TextView) findViewById( R.id.player_role_text );
		rulesButton = (Button) findViewById( R.id.rules_button );
		cardsButton = (Button) findViewById( R.id.cards_button );
		faqButton = (Button) findViewById( R.id.faq_button );
		versionText = (TextView) findViewById( R.id.v10 );
		wolfHead = findViewById( R.id.wolf_head_main );
		werewolfMafia = (TextView) findViewById( R.id.werewolf_mafia );
		group = (ImageView) findViewById( R.id.group );

	}

	private void initialiseUIFields( )
	{
		// All readiness flags start false, so allReady cannot run until the version fetch, the
		// account path and the button tap have each reported.
		downForMaintenance = false;
		updateRequired = false;
		versionReady = false;
		playerReady = false;
		userInfoReady = false;
		isNarratorPressed = false;

		narratorButton.setText( R.string.narrator );
		playerButton.setText( R.string.player );

		// Text size steps down with label length: above 40 characters it uses d13, above 25 d16,
		// above 20 d20, above 12 d24, otherwise d28. For example, "Time to lose some friends!" has
		// 26 characters and gets d16, while "Got it" has 6 and gets d28.
		String randomConf = getRandomConfirmation( );

		if ( randomConf.length( ) > 40 )
		{
			flexibleButton.setTextSize( TypedValue.COMPLEX_UNIT_PX,
					getResources( ).getDimension( R.dimen.d13 ) );
		} else if ( randomConf.length( ) > 25 )
		{
			flexibleButton.setTextSize( TypedValue.COMPLEX_UNIT_PX,
					getResources( ).getDimension( R.dimen.d16 ) );
		} else if ( randomConf.length( ) > 20 )
		{
			flexibleButton.setTextSize( TypedValue.COMPLEX_UNIT_PX,
					getResources( ).getDimension( R.dimen.d20 ) );
		} else if ( randomConf.length( ) > 12 )
		{
			flexibleButton.setTextSize( TypedValue.COMPLEX_UNIT_PX,
					getResources( ).getDimension( R.dimen.d24 ) );
		} else
		{
			flexibleButton.setTextSize( TypedValue.COMPLEX_UNIT_PX,
					getResources( ).getDimension( R.dimen.d28 ) );
		}

		flexibleButton.setText( randomConf );
		// Kept GONE here; hideViews then makes it INVISIBLE, and setSplash fades it in at the end
		// of the intro.
		flexibleButton.setVisibility( View.GONE );
	}

	public static float pxFromDp( final float dp, Context mContext )
	{
		// Converts density-independent pixels to pixels; at a density of 2.0, 16 dp gives 32 px.
		return dp
				* mContext.getResources( ).getDisplayMetrics( ).density;
	}

	public static void shrinkTextToFit( final float availableWidthPixels,
			final Button tv, final float maxTextSize,
			final float minTextSize )
	{

		// Starts at maxTextSize and lowers the size by one unit until the text fits
		// availableWidthPixels, stopping at minTextSize. The fit test relies on
		// TextUtils.ellipsize returning the very same CharSequence when no truncation is needed,
		// hence the reference comparison.
		CharSequence text = tv.getText( );
		// original content
		float size = maxTextSize; // current max size
		tv.setTextSize( maxTextSize );

		while ( text != TextUtils.ellipsize( text, tv.getPaint( ),
				availableWidthPixels, TextUtils.TruncateAt.END ) )
		{
			size -= 1;
			// A size below the minimum is never applied. With max 20, min 12 and text that never
			// fits, sizes 20 down to 12 are tried, then 11 breaks the loop and 12 stays set.
			// setTextSize(float) takes scaled pixels, while availableWidthPixels is in pixels.
			if ( size < minTextSize )
				break;
			tv.setTextSize( size );
		}
	}

	// Handle the flexible button, irony intended
	public void flexiblButtonPressed( View view )
	{
		// While an update is required, this button is the update link. Otherwise it proceeds to
		// the loading screen, except when its label is "I Decline"; that tap only buzzes and
		// relabels the button, so the next tap proceeds.
		if ( updateRequired )
		{
			openURL( );
		} else
		{
			if ( flexibleButton.getText( ).equals( "I Decline" ) )
			{
				Vibrator v = (Vibrator) getSystemService( Context.VIBRATOR_SERVICE );
				// Vibrate for 450 milliseconds
				v.vibrate( 450 );
				flexibleButton.setText( R.string.i_accept );
			} else
			{
				setLoadingScreen( );
			}
		}
	}

	private void setSplash( )
	{
		// Fades out the title, then removes it and fades in the confirmation button, whose tap is
		// the way on to setLoadingScreen.
		Animation fadeOut = AnimationUtils.loadAnimation( this,
				R.anim.longfadeout );
		fadeOut.setRepeatCount( 1 );
		fadeOut.setAnimationListener( new Animation.AnimationListener( ) {

			@Override
			public void onAnimationStart( Animation animation )
			{
			}

			@Override
			public void onAnimationEnd( Animation animation )
			{
				werewolfMafia.setVisibility( View.GONE );
				Animation fadein = AnimationUtils.loadAnimation(
						MainActivity.this, R.anim.longfadein );
				fadein.setRepeatCount( 1 );
				flexibleButton.setVisibility( View.VISIBLE );
				flexibleButton.startAnimation( fadein );
			}

			@Override
			public void onAnimationRepeat( Animation animation )
			{
			}
		} );
		werewolfMafia.startAnimation( fadeOut );
	}

	private void setLoadingScreen( )
	{
		// Tapping the button is the player's part of the readiness gate. If the version and
		// account are already ready, the menu appears at once; otherwise the checking message and
		// spinner show until the last of them calls allReady.
		flexibleButton.setVisibility( View.GONE );
		ll_flexible_button.setVisibility( View.GONE );
		locationServices.setVisibility( View.GONE );
		topInfoText.setVisibility( View.GONE );
		syncNotification.setVisibility( View.VISIBLE );
		topInfoText.setAlpha( 0 );
		locationServices.setAlpha( 0 );

		playerReady = true;
		if ( versionReady && userInfoReady )
			allReady( );
		else
		{
			syncNotification.setText( R.string.checking_version );
			spinner.setVisibility( View.VISIBLE );
			wolfHead.setVisibility( View.VISIBLE );
		}
	}

	private void allReady( )
	{
		// Both errors must be null to pass. versionObject is set only by a successful fetch, so it
		// is non-null here.
		if ( error_version == null && error_user == null )
		{
			topInfoText.setAlpha( 0 );
			locationServices.setAlpha( 0 );
			// The server number picks one of three outcomes. With 1.21 here, a server value of 1.2
			// shows the menu, 1.3 prompts an update, and 10030 is read as maintenance of about
			// 30.0 minutes (the value minus 10000, printed as a double). The maintenance branch is
			// reached only when the value exceeds thisVersion, which any value of 10000 or more
			// does.
			double currentVersion = versionObject.getDouble( "current" );
			if ( thisVersion >= currentVersion )// Is the app still user
			// friendly to this version?
			{
				Log.d( "Main", "Up to date" );
				syncNotification.setVisibility( View.GONE );
				flexibleButton.setVisibility( View.GONE );
				ll_flexible_button.setVisibility( View.GONE );
				narratorButton.setVisibility( View.VISIBLE );
				playerButton.setVisibility( View.VISIBLE );
				rulesButton.setVisibility( View.VISIBLE );
				faqButton.setVisibility( View.VISIBLE );
				cardsButton.setVisibility( View.VISIBLE );
				welcomeLetsBegin.setVisibility( View.VISIBLE );
				playerRoleText.setVisibility( View.VISIBLE );
				versionText.setVisibility( View.VISIBLE );
				spinner.setVisibility( View.GONE );
				wolfHead.setVisibility( View.GONE );
				fadeInText( );
			} else if ( currentVersion >= 10000 )
			{
				String maintenance = "Sorry guys, we're down for temporary maintenance. We'll be back online in around "
						+ ( currentVersion - 10000 ) + " minutes.";
				syncNotification.setText( maintenance );
				syncNotification.setVisibility( View.VISIBLE );
				flexibleButton.setVisibility( View.GONE );
				ll_flexible_button.setVisibility( View.GONE );
				narratorButton.setVisibility( View.GONE );
				playerButton.setVisibility( View.GONE );
				rulesButton.setVisibility( View.GONE );
				faqButton.setVisibility( View.GONE );
				cardsButton.setVisibility( View.GONE );
				welcomeLetsBegin.setVisibility( View.GONE );
				playerRoleText.setVisibility( View.GONE );
				versionText.setVisibility( View.GONE );
				spinner.setVisibility( View.GONE );
				wolfHead.setVisibility( View.GONE );
			} else// App still functions, but is out of date.
			{
				// updateRequired makes the next tap on the relabelled button open the store page
				// through openURL.
				updateRequired = true;
				Log.d( "Main", "Out of date" );
				flexibleButton.setText( R.string.get_it );
				syncNotification
						.setText( "We've made a major update.\n\nPlease sync up to the latest version." );
				syncNotification.setVisibility( View.VISIBLE );
				flexibleButton.setVisibility( View.VISIBLE );
				ll_flexible_button.setVisibility( View.VISIBLE );
				narratorButton.setVisibility( View.GONE );
				playerButton.setVisibility( View.GONE );
				rulesButton.setVisibility( View.GONE );
				faqButton.setVisibility( View.GONE );
				cardsButton.setVisibility( View.GONE );
				welcomeLetsBegin.setVisibility( View.GONE );
				playerRoleText.setVisibility( View.GONE );
				versionText.setVisibility( View.GONE );
				spinner.setVisibility( View.GONE );
				wolfHead.setVisibility( View.GONE );
				downForMaintenance = true;
			}
		} else
		{
			// Only a task with a recorded error is restarted. Each restarted task reaches allReady
			// again through its own callback, which clears or replaces its error.
			showInternetOffline( );
			if ( error_user != null )
			{
				generateUserIfNeeded( );
			}
			if ( error_version != null )
			{
				getVersion( );
			}

		}
	}

	private void showInternetOffline( )
	{
		// The spinner and wolf head stay up until a later allReady call replaces this screen.
		Log.d( "Main", "Error: " + error_version + ", " + error_user );
		syncNotification.setVisibility( View.VISIBLE );
		syncNotification.setText( R.string.trying_to_connect );
		flexibleButton.setVisibility( View.GONE );
		ll_flexible_button.setVisibility( View.GONE );
		spinner.setVisibility( View.VISIBLE );
		wolfHead.setVisibility( View.VISIBLE );
	}

	private void openURL( )
	{
		// Same market-then-web fallback as goToPlayStore, but with the package name written out
		// and no extra flags.
		Intent intent = new Intent( Intent.ACTION_VIEW );
		intent.setData( Uri
				.parse( "market://details?id=com.bririra.werewolfmafia" ) );
		try
		{
			startActivity( intent );
		} catch ( ActivityNotFoundException e )
		{
			startActivity( new Intent( Intent.ACTION_VIEW, Uri
					.parse( "http://play.google.com/store/apps/details?id=com.bririra.werewolfmafia" ) ) );
		}
	}

	private void fadeInText( )
	{
		// The second fade has an 1800 ms start offset equal to the first fade's duration, so
		// playerRoleText begins fading in just as welcomeLetsBegin finishes. setAnimation attaches
		// the animations rather than starting them explicitly.
		Animation fadein1 = new AlphaAnimation( 0.0f, 1.0f );
		fadein1.setInterpolator( new DecelerateInterpolator( ) );
		fadein1.setDuration( 1800 );

		Animation fadein2 = new AlphaAnimation( 0.0f, 1.0f );
		fadein2.setInterpolator( new DecelerateInterpolator( ) );
		fadein2.setDuration( 1800 );
		fadein2.setStartOffset( 1800 );

		AnimationSet animation1 = new AnimationSet( false );
		animation1.addAnimation( fadein1 );
		welcomeLetsBegin.setAnimation( animation1 );

		AnimationSet animation2 = new AnimationSet( false );
		animation2.addAnimation( fadein2 );
		playerRoleText.setAnimation( animation2 );
	}

	// Main UI interactions
	public void narratorPressed( View view )
	{
		// Narrating needs a nickname: without one, the player screen opens with isNarratorPressed
		// true; with one, the narrator screen opens directly. currentUser must be non-null here.
		String nickname = currentUser.getString( "nickname" );
		if ( nickname == null || nickname.equals( "" ) )
		{
			isNarratorPressed = true;
			goToPlayerScreen( );
		} else
		{
			goToNarratorScreen( );
		}
	}

	public void playerPressed( View view )
	{
		// Cleared so that a player entry does not carry over the true value left by an earlier
		// narrator tap.
		isNarratorPressed = false;
		goToPlayerScreen( );
	}

	private void goToNarratorScreen( )
	{
		Log.d( "Main", "Went into narrator seg" );
		Intent intent = new Intent( MainActivity.this, NarratorActivity.class );
		startActivity( intent );
	}

	private void goToPlayerScreen( )
	{
		Log.d( "Main", "Went into player seg" );
		Intent intent = new Intent( MainActivity.this, PlayerActivity.class );
		intent.putExtra( ISNARRATORPRESSED, isNarratorPressed );
		startActivity( intent );
	}

	private void saveUser( final String newId, final String newPassword )
	{
		// Any cached session is dropped before the new account is signed up.
		if ( ParseUser.getCurrentUser( ) != null )
		{
			ParseUser.logOut( );
		}
		ParseUser user = new ParseUser( );
		user.setUsername( newId );
		user.setPassword( newPassword );

		Log.d( "Main", "About to save user: " + user.getUsername( ) );

		// Success hands the same credentials to loginWithId; failure goes to errorGenerating,
		// which schedules a retry while the activity is started.
		user.signUpInBackground( new SignUpCallback( ) {
			public void done( ParseException e )
			{
				if ( e == null )
				{
					Log.d( "Main", "User generated." );
					loginWithId( newId, newPassword );
				} else
				{
					errorGenerating( e );
				}
			}
		} );
	}

	/**
	 * Retries account generation every 3 seconds, but only while the activity is started. After
	 * onStop, the retry chain ends. The user is not ready until a retry succeeds, so allReady
	 * starts no second chain meanwhile.
	 */
	private void errorGenerating( ParseException e )
	{
		error_user = e;
		userInfoReady = false;
		Log.d( "Main", "User failed to generate" );
		if ( active )
		{
			// A Handler built with no arguments posts to the looper of the calling thread. The
			// retry runs generateUserIfNeeded, which makes a brand-new id and password.
			Handler handler = new Handler( );
			handler.postDelayed( new Runnable( ) {
				public void run( )
				{
					generateUserIfNeeded( );
				}
			}, 3000 );
		}

	}

	private void matchInstallation( )
	{
		// The installation's user pointer is rewritten only when it is empty or points at another
		// account; either way, userInfoReady is set only after the installation matches
		// currentUser. A failed save is treated as an account failure and retries account
		// generation.
		ParseInstallation install = ParseInstallation.getCurrentInstallation( );
		ParseUser user = install.getParseUser( "user" );

		if ( user == null || !user.getObjectId( ).equals( currentUser.getObjectId( ) ) )
		{
			install.put( "user", currentUser );

			install.saveInBackground( new SaveCallback( ) {

				@Override
				public void done( ParseException e )
				{
					if ( e == null )
					{
						checkIfReadyAfterInstallation( );
					} else
					{
						errorGenerating( e );
					}
				}
			} );
		} else
		{
			checkIfReadyAfterInstallation( );
		}
	}

	private void checkIfReadyAfterInstallation( )
	{
		// The account path's final step. allReady is called only when the other two flags are also
		// set, so whichever task finishes last opens the menu.
		userInfoReady = true;
		Log.d( "Main", "User logged in." );

		if ( versionReady && userInfoReady && playerReady )
			allReady( );
	}

	private String getRandomConfirmation( )
	{
		// Duplicates weight the draw: of the 40 base labels, "Got it" fills 7, so it comes up 7
		// times in 40. A user with a nickname adds 36 more, two of which greet by nickname, making
		// 76; only then can "I Decline" appear, 1 time in 76.
		ArrayList<String> randomConfirmations = new ArrayList<String>( Arrays.asList(
				"Time to lose some friends!",
				"Okay", "Got it", "Got it", "Got it", "Got it", "Got it", "Got it", "Got it",
				"Sure thing", "Sure thing",
				"Cool bananas", "Cool bananas",
				"Righteo",
				"Jolly good",
				"Okey dokey",
				"Gotcha",
				"Sounds good",
				"Onwards!",
				"Let's begin", "Let's begin",
				"It's Werewolf Time",
				"Go, go go!",
				"Very good, Sir",
				"Affirmative!",
				"Tap Me",
				"Time to lie ;)",
				"Splendid", "Splendid",
				"Roger that. Over.",
				"Take me there",
				"Alright",
				"Lovely",
				"Ooh, instructional!",
				"Awesome",
				"Amazing",
				"Makes sense",
				"Continue",
				"Everyone is here",
				"It's better than a cup of coffee" ) );
		// Starts empty so that the extra labels are added only for a non-empty nickname; without a
		// cached user, only the base list is used.
		String nickname = "";
		if ( currentUser != null && currentUser.getString( "nickname" ) != null )
			nickname = currentUser.getString( "nickname" );
		if ( nickname != null && !nickname.equals( "" ) )
		{
			randomConfirmations.add( "For Science!" );
			randomConfirmations.add( "I am not a Werewolf" );
			randomConfirmations.add( "I am not a Werewolf" );
			randomConfirmations.add( "That's what a werewolf would say." );
			randomConfirmations.add( "Whatever you say..." );
			randomConfirmations.add( "Obviously." );
			randomConfirmations.add( "Tapping the screen is fun!" );
			randomConfirmations.add( "So addicting!" );
			randomConfirmations.add( "Tip of the day: Lie." );
			randomConfirmations.add( "Tip of the day: Others may lie." );
			randomConfirmations.add( "Lunar cycle may not reflect real life" );
			randomConfirmations.add( "For great justice" );
			randomConfirmations.add( "It's dangerous to go alone!" );
			randomConfirmations.add( "9 out of 10 doctors recommend it!" );
			randomConfirmations.add( "Yeah, technology!" );
			randomConfirmations.add( "I hereby accept all liability for everything, ever." );
			randomConfirmations.add( "Oh, hi " + nickname );
			randomConfirmations.add( "Welcome back " + nickname );
			randomConfirmations.add( "You're the best" );
			randomConfirmations.add( "You're looking fine today" );
			randomConfirmations.add( "Hidden easter egg" );
			randomConfirmations.add( "I choose not to tap this button" );
			randomConfirmations.add( "Fun for the whole family! (Except infants)" );
			randomConfirmations.add( "Commence launch sequence" );
			randomConfirmations.add( "Full steam ahead" );
			randomConfirmations.add( "This button has been left intentionally blank." );
			randomConfirmations.add( "Just when I thought I was out..." );
			randomConfirmations.add( "Tip of the day: Don't get lynched." );
			randomConfirmations.add( "Now with even more lying!" );
			randomConfirmations.add( "Hot diggity dog!" );
			randomConfirmations.add( "I Decline" );
			randomConfirmations.add( "Good stuff" );
			randomConfirmations.add( "Tally ho" );
			randomConfirmations.add( "Error #254. You are too good\u2013looking." );
			randomConfirmations.add( "Yah yah yah" );
			randomConfirmations.add( "Excellent. Most excellent." );
		}
		Random r = new Random( );
		int n = r.nextInt( randomConfirmations.size( ) );
		return randomConfirmations.get( n );
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		// Inflate the menu; this adds items to the action bar if it is
		// present.
		getMenuInflater( ).inflate( R.menu.main, menu );
		return true;
	}

	public void goToRules( View v )
	{
		Intent intent = new Intent( MainActivity.this, Rules.class );
		startActivity( intent );
	}

	public void goToCards( View v )
	{
		Intent intent = new Intent( MainActivity.this, Cards.class );
		startActivity( intent );
	}

	public void goToFAQs( View v )
	{
		Intent intent = new Intent( MainActivity.this, FAQS.class );
		startActivity( intent );
	}

	@Override
	protected void onPause( )
	{
		super.onPause( );
		// Both pause and resume apply the fadein and fadeout animations to activity transitions.
		overridePendingTransition( R.anim.fadein, R.anim.fadeout );
	}

	@Override
	protected void onResume( )
	{
		super.onResume( );
		overridePendingTransition( R.anim.fadein, R.anim.fadeout );
	}

}
