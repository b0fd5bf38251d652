/*
 * Shows upcoming local astronomy events. onCreateView starts an EventDownloader, whose background
 * step loadEvents fetches an XML calendar for the current and the next month at the chart's
 * latitude and longitude. Each response is streamed through NSNContentHandler into the shared
 * events list. The handler keeps its parse state in fields (currentEvent, xmlString,
 * lastStartDate, lastEventID, currentDateStr) and inserts a section row before each new start
 * date. When the download ends, onPostExecute either appends a spacer and a credits row and
 * installs EventListAdapter, or shows an alert. Tapping a row opens, in a WebViewFragment, an HTML
 * detail page built for that event or the credits help page.
 */
package com.norvelin.skysafari;

import android.app.ProgressDialog;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class NightSkyNetworkFragment extends CustomTitleFragment implements AdapterView.OnItemClickListener
{
	/**
	 * Flat list of rows in display order: section headings and event items, then after loading a
	 * blank spacer and the credits entry. ListView positions index straight into this list.
	 */
	ArrayList<NSNEvent> events;
	ListView mainList;
	SSProgressDialog progressDialog;
	NSNEvent currentEvent;
	/**
	 * Text gathered by characters() since the last start or end tag. It is created lazily by the
	 * first startElement call.
	 */
	StringBuffer xmlString;
	/**
	 * Set true when the parser reaches the start of a document and false after an input error.
	 * This lets an empty result be told apart from a failed download.
	 */
	boolean validDocument;
	/**
	 * Start date of the most recent heading added. startElement compares against it to decide when
	 * a new section begins.
	 */
	String lastStartDate;
	/**
	 * Id of the most recently accepted event. An event that repeats straight after itself is
	 * skipped, such as one listed at the end of the first month and again at the start of the
	 * second.
	 */
	String lastEventID;
	/**
	 * Today as year-month-day with zero-padded month and day, so plain string comparison with a
	 * startdate in the same form orders them by date.
	 */
	String currentDateStr;
	String urlStr;

	private class EventDownloader extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(Void ...params)
		{
			// Network and parse errors are handled inside loadEvents, so the result is always
			// true. onPostExecute looks at events and validDocument instead.
			loadEvents();
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{
			if (progressDialog != null)
				progressDialog.dismiss();

			// The size is zero either when no event starting today or later was found, or when an
			// input error cleared the list.
			if (events.size() > 0)
			{
				// The blank section row and the credits row are added only when there are events,
				// so they never appear on their own.
				NSNEvent e = new NSNEvent();
				e.type = NSNEvent.SECTION_ENTRY;
				e.title = "";
				events.add(e);
				
				e = new NSNEvent();
				e.type = NSNEvent.CREDITS_ENTRY;
				e.title = getString(R.string.nightsky_networkcredits);
				events.add(e);

				EventListAdapter adapter = new EventListAdapter();
				mainList.setAdapter(adapter);
			}
			else
			{
				// validDocument is true when a document was started, meaning the server answered
				// but no upcoming event matched. Otherwise a connection problem is reported.
				if (validDocument)
					Utility.showAlert(getActivity(),
							getString(R.string.nightsky_network),
							getString(R.string.nightsky_noeventsfounds), null);
				else
					Utility.showAlert(getActivity(),
							getString(R.string.nightsky_network),
							getString(R.string.nightsky_unabletoretrievecheckconnection), null);
			}
		}

		@Override
		protected void onPreExecute()
		{
			progressDialog = new SSProgressDialog(getActivity());
			progressDialog.setIndeterminate(true);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// The dialog cannot be cancelled, so it stays up until onPostExecute dismisses it.
			progressDialog.setCancelable(false);
			progressDialog.setTitle(getString(R.string.nightsky_retrievingevents));
			progressDialog.show();
		}
	}

	/**
	 * Query string naming the stylesheet for the credits help page, chosen by whether night vision
	 * is on.
	 */
	private String getCSSFileString()
	{
		return SkySafariActivity.isNightVision() ?
				"?cssfile=" + SkySafariData.SKYSAFARIDATA_PREFIX + "SkyInfo/NightVision-iPad.css" :
				"?cssfile=" + SkySafariData.SKYSAFARIDATA_PREFIX + "SkyInfo/Onyx-iPad.css";
	}
	
	/**
	 * SAX callbacks that turn each accepted event element into an NSNEvent. Its fields are filled
	 * from child elements, and it is added to events when the event element closes.
	 */
	private class NSNContentHandler extends DefaultHandler
	{
		@Override
		public void startDocument()
		{
			validDocument = true;
		}
		
		@Override
		public void startElement(String uri, String localName, String name, Attributes attributes)
		{
			// Every start tag clears the buffer, so endElement only sees text that came after the
			// most recent tag.
			if (xmlString == null)
				xmlString = new StringBuffer();
			else
				xmlString.setLength(0);
			
			if (localName.equals("event"))
			{
				String startDate = attributes.getValue("startdate");
				String eventID = attributes.getValue("id");
				// An event is kept only if its startdate sorts on or after currentDateStr and its
				// id differs from the last accepted one. A startdate earlier than today compares
				// below currentDateStr, so the event is skipped.
				if (currentDateStr.compareTo(startDate) <= 0 && !eventID.equals(lastEventID))
				{
					currentEvent = new NSNEvent();
					currentEvent.type = NSNEvent.ITEM_ENTRY;
					currentEvent.eventID = eventID;
					currentEvent.startDate = startDate;
					currentEvent.endDate = attributes.getValue("enddate");
					currentEvent.startTime = attributes.getValue("starttime");
					currentEvent.endTime = attributes.getValue("endtime");

					// Start a new section heading whenever the start date changes
					if (lastStartDate == null || !lastStartDate.equals(startDate))
					{
						NSNEvent e = new NSNEvent();
						e.type = NSNEvent.SECTION_ENTRY;
						e.title = startDate;
						events.add(e);
						
						lastStartDate = startDate;
					}

					lastEventID = eventID;
				}
				else
				{
					// With currentEvent null, endElement and the eventlocation branch ignore every
					// child of a skipped event.
					currentEvent = null;
				}
			}
			else if (localName.equals("eventlocation"))
			{
				if (currentEvent != null)
				{
					// Latitude and longitude come as attributes of eventlocation rather than as
					// element text.
					currentEvent.locationLatitude = attributes.getValue("latitude");
					currentEvent.locationLongitude = attributes.getValue("longitude");
				}
			}
		}
		
		@Override
		public void endElement(String uri, String localName, String name)
		{
			// Child elements are matched by local name only. Text inside elements that do not
			// belong to an accepted event is discarded.
			if (currentEvent != null)
			{
				if (localName.equals("event"))
				{
					// Events are added in document order, each one after the heading created for
					// it in startElement.
					events.add(currentEvent);
					currentEvent = null;
				}
				else if (localName.equals("title"))
				{
					currentEvent.title = xmlString.toString();
				}
				else if (localName.equals("displaytitle"))
				{
					currentEvent.displayTitle = xmlString.toString();
				}
				else if (localName.equals("description"))
				{
					currentEvent.description = xmlString.toString();
				}
				else if (localName.equals("eventstate"))
				{
					currentEvent.eventState = xmlString.toString();
				}
				else if (localName.equals("eventurl"))
				{
					currentEvent.eventURL = xmlString.toString();
				}
				else if (localName.equals("clubname"))
				{
					currentEvent.clubName = xmlString.toString();
				}
				else if (localName.equals("clubshortname"))
				{
					currentEvent.clubShortName = xmlString.toString();
				}
				else if (localName.equals("clubphone"))
				{
					currentEvent.clubPhone = xmlString.toString();
				}
				else if (localName.equals("locationname"))
				{
					currentEvent.locationName = xmlString.toString();
				}
				else if (localName.equals("locationaddress"))
				{
					currentEvent.locationAddress = xmlString.toString();
				}
				else if (localName.equals("locationcity"))
				{
					currentEvent.locationCity = xmlString.toString();
				}
				else if (localName.equals("locationstate"))
				{
					currentEvent.locationState = xmlString.toString();
				}
				else if (localName.equals("locationzip"))
				{
					currentEvent.locationZip = xmlString.toString();
				}
				else if (localName.equals("locationphone"))
				{
					currentEvent.locationPhone = xmlString.toString();
				}
				else if (localName.equals("locationstate"))
				{
					currentEvent.locationState = xmlString.toString();
				}
				else if (localName.equals("locationurl"))
				{
					currentEvent.locationURL = xmlString.toString();
				}
			}
			
			// Clearing here stops text that follows a closing tag from being prefixed to the next
			// element's value.
			xmlString.setLength(0);
		}
		
		@Override
		public void characters(char[] ch, int start, int length)
		{
			// One element's text may arrive in several chunks, so each chunk is appended. Tabs,
			// line breaks, double quotes and backslashes are dropped along the way.
			for (int i = start; i < start + length; i++)
			{
				if (ch[i] != '\t' && ch[i] != '\n' && ch[i] != '\r' && ch[i] != '"' && ch[i] != '\\')
					xmlString.append(ch[i]);
			}
		}
	}
	
	/**
	 * Runs on the background thread and appends to events for two consecutive months. An input
	 * error in either request clears the whole list and stops.
	 */
	private void loadEvents()
	{
		// Reset so that the first accepted event always starts a new heading.
		lastStartDate = null;

		Date date = new Date();
		// Date's getters return the month counted from 0 and the year minus 1900, hence the
		// adjustments below.
		int day = date.getDate();
		int month = date.getMonth() + 1;
		int year = date.getYear() + 1900;
		
		currentDateStr = String.format("%d-%02d-%02d", year, month, day);
		
		Settings settings = SkySafariActivity.currentInstance.settings;

		// Fetch the current month and the following one
		for (int i = 0; i < 2; i++)
		{
			// Locale.US keeps a decimal point in the coordinates whatever the device locale. The
			// chart holds its coordinates in radians, so they are converted to degrees.
			urlStr = String.format(Locale.US,
					"https://nightsky.jpl.nasa.gov/event-calendar-xml.cfm?Latitude=%f&Longitude=%f&Month=%d&Year=%d",
					AstroLib.RAD_TO_DEG(SkyChart.getLatitude()), AstroLib.RAD_TO_DEG(SkyChart.getLongitude()), month, year);
			urlStr = Utility.convertToHTTPIfNeeded(urlStr);
			
			try
			{
				try
				{
					// This sets the SAX driver system property for the whole process.
					System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");

					SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
					// The handler matches on localName. Android's parser processes namespaces by
					// default (ExpatReader); other parsers need to be asked, or localName stays empty.
					saxParserFactory.setNamespaceAware(true);
					SAXParser saxParser = saxParserFactory.newSAXParser();
					XMLReader xmlReader = saxParser.getXMLReader();
					xmlReader.setContentHandler(new NSNContentHandler());

					URL url = new URL(urlStr);
					URLConnection urlConnection = url.openConnection();
					InputStreamReader inputStreamReader = new InputStreamReader(urlConnection.getInputStream());
					BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
					try
					{
						// The handler callbacks run synchronously inside parse, so they append to
						// events before the reader is closed.
						xmlReader.parse(new InputSource(bufferedReader));
					}
					finally
					{
						bufferedReader.close();
					}
				}
				catch (SAXException ex)
				{
					// A malformed document is only logged. The loop moves on to the next month and
					// keeps the events already added.
					Log.e("NightSkyNetworkActivity", "SAX Error " + ex.getMessage());
				}
				catch (IOException ex)
				{
					Log.e("NightSkyNetworkActivity", "Input Error " + ex.getMessage());
					// Any input error, in either month, discards the events from both requests.
					// validDocument false makes onPostExecute report a connection problem.
					events.clear();
					validDocument = false;
					return;
				}
				catch (Exception ex)
				{
					Log.e("NightSkyNetworkActivity", "Unspecified Error " + ex.getMessage());
				}
			}
			catch (Exception ex)
			{
				events.clear();
				ex.printStackTrace();
			}
			
			// Advances to the next month. Starting from month 12, the second request asks for
			// month 1 of the following year.
			if (month == 12)
			{
				year++;
				month = 1;
			}
			else
			{
				month++;
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		helpFilename = "Night Sky Network.html";

		mainView = inflater.inflate(R.layout.help_list, container, false);
		installCustomTitle(getString(R.string.nightsky_localastronomyevents));

		// The list is created before the download starts because the background thread appends to
		// it.
		events = new ArrayList<NSNEvent>();

		// onPostExecute runs on the main thread only after this method returns, so mainList is
		// assigned below before the adapter is set on it.
		EventDownloader eventDownloader = new EventDownloader();
		eventDownloader.execute();
		
		mainList = (ListView)mainView.findViewById(R.id.helpList_mainList);
		mainList.setOnItemClickListener(this);
		Utility.removeOverscroll(mainList);
		mainList.setDivider(null);

		Utility.colorize(mainView, true, false);

		return mainView;
	}

	/**
	 * The position maps directly into events. Section rows are disabled by the adapter and so
	 * never arrive here.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		NSNEvent e = events.get(position);
		
		if (e.type == NSNEvent.CREDITS_ENTRY)
		{
			String url = SkySafariData.SKYSAFARIDATA_PREFIX +
					"Help/EN/Night Sky Network.html" + getCSSFileString();
			
			WebViewFragment wsFragment = new WebViewFragment();
			wsFragment.url = url;
			CommonFragment.addFragment(wsFragment, R.id.mainContentView);
		}
		else
		{
			// Relative stylesheet path: NightVision or Onyx, with -iPad on tablets, for example
			// ./Onyx-iPad.css.
			StringBuffer cssRef = new StringBuffer("./");
		 	if (SkySafariActivity.isNightVision())
	    	{
		 		cssRef.append("NightVision");
	    	}
	    	else
	    	{
	    		cssRef.append("Onyx");
	    	}      

		 	if (SkySafariActivity.isRunningOnTablet(this.getActivity()))
	    	{
		 		cssRef.append("-iPad");
	    	}
		 	cssRef.append(".css") ;  
			
			// A single date when start and end match, otherwise "start to end".
			String date = e.startDate.equals(e.endDate) ?
					e.startDate :
					String.format("%s to %s", e.startDate, e.endDate);

			String mapIt = "";
			
			// A street address starting with a digit, plus a city and a state, gives an address
			// search link. Otherwise coordinates are used, labelled with the location name. With
			// neither, mapIt stays empty.
			if (valid(e.locationAddress) && Character.isDigit(e.locationAddress.charAt(0)) &&
				valid(e.locationCity) && valid(e.locationState))
			{
				mapIt = String.format("<a href=\"https://maps.google.com/maps?q=%s %s, %s\">" +
						getString(R.string.nightsky_mapit) + "</a>",
					htmlText(e.locationAddress), htmlText(e.locationCity), htmlText(e.locationState));
			}
			else if (valid(e.locationLatitude) && valid(e.locationLongitude))
			{
				mapIt = String.format("<a href=\"https://maps.google.com/maps?q=%s@%s,%s\">" +
						getString(R.string.nightsky_mapit) + "</a>",
					htmlText(e.locationName), htmlText(e.locationLatitude), htmlText(e.locationLongitude));
			}

			String location = "";

			// The location block appears when at least one location field is present. The street
			// address line is left out when the address is empty.
			if (e.locationName != null || e.locationAddress != null || e.locationCity != null || e.locationState != null)
			{
				if (e.locationAddress != null && e.locationAddress.length() > 0)
				{
					location = String.format("%s<br>%s<br>%s, %s %s<br>%s",
							htmlText(e.locationName), htmlText(e.locationAddress), htmlText(e.locationCity),
							htmlText(e.locationState), htmlText(e.locationZip),
							mapIt);
				}
				else
				{
					location = String.format("%s<br>%s, %s %s<br>%s",
							htmlText(e.locationName), htmlText(e.locationCity), htmlText(e.locationState),
							htmlText(e.locationZip), mapIt);
				}
			}

			// htmlText HTML-encodes each value and turns null into empty text.
			String eventPage = String.format("<a href=\"%s\">" + getString(R.string.nightsky_eventwebpage) + "</a>", htmlText(e.eventURL));

			StringBuffer html = new StringBuffer("<html><head>");
			html.append(String.format("<link rel=\"stylesheet\" type=\"text/css\" href=\"%s\"/>", cssRef.toString()));
			html.append("</head>");
		    html.append(String.format("<div align=\"center\"><b><h1>%s</h1></b></div>", htmlText(e.title)));
		    html.append("<table border=\"0\" cellpadding=\"4\"><tr>");
		    html.append ("<td align=\"right\">" + getString(R.string.nightsky_date) + "</td>");
		    html.append(String.format("<td>%s</td>", htmlText(date)));
		    html.append("</tr>");

			// The time, club, location and phone rows are added only when their value is
			// non-empty.
			if (valid(e.startTime))
			{
			    html.append("<tr>");
			    html.append("<td align=\"right\">" + getString(R.string.nightsky_time) + "</td>");
			    html.append(String.format("<td>%s</td>", htmlText(e.startTime)));
			    html.append("</tr>");
			}
			
			if (valid(e.clubName))
			{
			    html.append("<tr>");
			    html.append("<td align=\"right\">" + getString(R.string.nightsky_club) + "</td>");
			    html.append(String.format("<td>%s</td>", htmlText(e.clubName)));
			    html.append("</tr>");
			}
			
			if (valid(location))
			{
			    html.append("<tr>");
			    html.append("<td align=\"right\" valign=\"top\">" + getString(R.string.nightsky_location) + "</td>");
			    html.append(String.format("<td>%s</td>", location));
			    html.append("</tr>");
			}
			
			if (valid(e.clubPhone))
			{
			    html.append("<tr>");
			    html.append("<td align=\"right\">" + getString(R.string.nightsky_phone) + "</td>");
			    html.append(String.format("<td>%s</td>", htmlText(e.clubPhone)));
			    html.append("</tr>");
			}
			
			html.append("</table><hr>");
			html.append(String.format("<p>%s</p>", eventPage));
			html.append(e.description);
			html.append("</html>");
			
			WebViewFragment wsFragment = new WebViewFragment();
			wsFragment.html = html.toString();
			CommonFragment.addFragment(wsFragment, R.id.mainContentView);
		}
	}

	/**
	 * True only for text that is non-null and non-empty.
	 */
	private boolean valid(String text)
	{
		return (text != null && text.length() > 0);
	}

	private static String htmlText(String text)
	{
		return text == null ? "" : TextUtils.htmlEncode(text);
	}
	
	/**
	 * Builds rows straight from events: section headings, the credits row in light blue, and event
	 * rows showing the title and either the club name or a regional/national label.
	 */
	private class EventListAdapter implements ListAdapter
	{
		@Override
		public boolean areAllItemsEnabled()
		{
			return false;
		}

		/**
		 * Section headings are not clickable.
		 */
		@Override
		public boolean isEnabled(int position)
		{
			NSNEvent e = events.get(position);
			return e.type != NSNEvent.SECTION_ENTRY;
		}

		/**
		 * No observers are kept, because the adapter is installed only after events is complete.
		 */
		@Override
		public void registerDataSetObserver(DataSetObserver observer)
		{
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer)
		{
		}

		@Override
		public int getCount()
		{
			return events.size();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public boolean hasStableIds()
		{
			return false;
		}

		/**
		 * A fresh row is inflated on each call, and its layout is picked by the entry type.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			NSNEvent e = events.get(position);
			View rowView;
			LayoutInflater inflater = getActivity().getLayoutInflater();

			if (e.type == NSNEvent.SECTION_ENTRY)
			{
				rowView = inflater.inflate(R.layout.list_section_heading, null, true);
				TextView mainText = (TextView)rowView.findViewById(R.id.listSection_mainText);
				mainText.setText(e.title);
			}
			else if (e.type == NSNEvent.CREDITS_ENTRY)
			{
				rowView = inflater.inflate(R.layout.simple_row, null, true);
				TextView mainText = (TextView)rowView.findViewById(R.id.simpleDisclosureRow_mainText);
				mainText.setTextColor(Color.argb(255, 127, 127, 255));
				mainText.setText(e.title);
			}
			else
			{
				rowView = inflater.inflate(R.layout.night_sky_network_row, null, true);
				TextView mainText = (TextView)rowView.findViewById(R.id.nightSkyNetworkListRow_mainText);
				mainText.setText(e.title);
				
				TextView subText = (TextView)rowView.findViewById(R.id.nightSkyNetworkListRow_subText);
				
				if (valid(e.clubName))
					subText.setText(e.clubName);
				else
					subText.setText(R.string.nightsky_regionalnationalevent);
			}

			Utility.colorize(rowView, true, false);
			return rowView;
		}

		@Override
		public int getItemViewType(int position)
		{
			return -1;
		}

		@Override
		public int getViewTypeCount()
		{
			return 1;
		}

		@Override
		public boolean isEmpty()
		{
			return false;
		}
	}
}
