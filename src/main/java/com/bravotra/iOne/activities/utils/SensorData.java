package com.bravotra.iOne.activities.utils;

import com.bravotra.iOne.protocol.Command;
import com.bravotra.iOne.protocol.M400Command;
import com.bravotra.iOne.protocol.Page;
import com.bravotra.iOne.protocol.Page0;
import com.bravotra.iOne.protocol.Page2;
import com.bravotra.iOne.protocol.commands.C100;
import com.bravotra.iOne.protocol.commands.C101;
import com.bravotra.iOne.protocol.commands.C200;
import com.bravotra.iOne.protocol.m400Commands.M124;
import com.bravotra.iOne.sensors.SensorSpecification;

import java.io.Serializable;

/**
 * Sensor identity read from a device, plus the command to resend for later readings. It is
 * Serializable, so every field type it holds must be serializable too.
 */
public class SensorData implements Serializable
{
	private long articleNumber;
	private String sensorDescription;
	private int    serialNumber;
	/**
	 * Each factory sets this to a fresh request of the same kind it parsed.
	 */
	private Command pulseCommand;
	private SensorSpecification sensorSpecification;
	private int templateId;
	

	public Command getPulseCommand() {
		return pulseCommand;
	}
	public void setPulseCommand(Command pulseCommand) {
		this.pulseCommand = pulseCommand;
	}
	public int getTemplateId() {
		return templateId;
	}
	public void setTemplateId(int templateId) {
		this.templateId = templateId;
	}

	public int getSerialNumber() {
		return serialNumber;
	}
	public void setSerialNumber(int serialNumber) {
		this.serialNumber = serialNumber;
	}
	public long getArticleNumber() {
		return articleNumber;
	}
	public void setArticleNumber(long articleNumber) {
		this.articleNumber = articleNumber;
	}
	public String getSensorDescription() {
		return sensorDescription;
	}
	public void setSensorDescription(String sensorDescription) {
		this.sensorDescription = sensorDescription;
	}
	public SensorSpecification getSensorSpecification() {
		return sensorSpecification;
	}
	public void setSensorSpecification(SensorSpecification sensorSpecification) {
		this.sensorSpecification = sensorSpecification;
	}

	/**
	 * Returns true if the command is a C101 carrying two pages.
	 * 
	 * @param cmd command to check
	 * @return true if the command is valid for a 1-wire sensor
	 */
	public static boolean isCmdValidFor1Wire( Command cmd )
	{
		boolean ret = false;
		
		// Any other command type gives false, and so does null, since instanceof is false for
		// null.
		if( cmd instanceof C101)
		{
			C101 pageListCommand = (C101)cmd;
			
			// Only the page count is checked, not which pages; sensorDataFromC101 reads pages 0
			// and 2.
			if( pageListCommand.getNumberPages() == 2)
			{
				ret = true;
			}
		}
		
		return ret;
			
	}
	
	/**
	 * Processes the C100 to gather sensor data
	 * 
	 * @param cmd C100 command carrying page 0
	 * @return sensor data, or null if the page is incomplete or has a wrong checksum
	 */
	public static SensorData sensorDataFromC100( C100 cmd )
	{
		// Stays null on each early return, so callers must check the result.
		SensorData sensorData = null;
		Page0 page = null;
		
		try 
		{
			page = new Page0( cmd );
		} 
		catch (Page.IncompletePageException e) 
		{
			e.printStackTrace();
			return sensorData;
		}
		catch (Page.WrongChecksumException e)
		{
			// A checksum mismatch returns null without logging, while an incomplete page is also
			// printed.
			return sensorData;
		}
		
		// Built only after page 0 parsed, so no partly filled instance is returned.
		sensorData = new SensorData();
		sensorData.setSerialNumber( page.getSerialNumber() );
		sensorData.setArticleNumber( page.getArticleNumber() );
		sensorData.setSensorSpecification( SensorSpecification.byTemplateAndArticle( page.getTemplateId(), page.getArticleNumber() ) );
		// The description stays null on this path; only the C101 and C200 paths set it.
		sensorData.setTemplateId( page.getTemplateId() );
		
		Command pulseCommand = new C100( Command.Type.GET );
		sensorData.setPulseCommand( pulseCommand );

		return sensorData;
	}

	/**
	 * Processes the C101 to gather sensor data
	 * 
	 * @param cmd C101 command carrying pages 0 and 2
	 * @return sensor data, or null if a page is incomplete or has a wrong checksum
	 */
	public static SensorData sensorDataFromC101( C101 cmd )
	{
		SensorData sensorData = null;
		Page0      page0      = null;
		Page2      page2      = null;

		try 
		{
			page0 = new Page0( cmd.getPageData( 0 ) );
		} catch (Page.IncompletePageException e) 
		{
			e.printStackTrace();
			return sensorData;
		}
		catch (Page.WrongChecksumException e)
		{
			return sensorData;
		}
		
		// Page 2 is parsed only after page 0 succeeded; failure on either page returns null.
		try 
		{
			page2 = new Page2( cmd.getPageData( 2 ));
		} catch (Page.IncompletePageException e) 
		{
			e.printStackTrace();
			return sensorData;
		}
		catch (Page.WrongChecksumException e)
		{
			return sensorData;
		}
				
		sensorData = new SensorData();
		sensorData.setSerialNumber( page0.getSerialNumber() );
		sensorData.setArticleNumber( page0.getArticleNumber() );
		sensorData.setSensorSpecification( SensorSpecification.byTemplateAndArticle( page0.getTemplateId(), page0.getArticleNumber() ) );
		sensorData.setSensorDescription( page2.getSensorKind() );
		sensorData.setTemplateId( page0.getTemplateId() );
		
		// Polls the same pages 0 and 2, a two-page C101 that isCmdValidFor1Wire accepts.
		Command pulseCommand = new C101( new int [] {0, 2} );
		sensorData.setPulseCommand( pulseCommand );

		return sensorData;
	}

	/**
	 * Returns if command is valid for RS400 protocol
	 * 
	 * @param cmd command to handle 
	 * 
	 * @return if command is valid for RS400 protocol
	 */
	public static boolean isCmdValidForRS400( Command cmd )
	{
		// Null or any other command type gives false.
		if( cmd instanceof C200 )
		{
			C200 wrapperCommand = (C200)cmd;
			
			M400Command mCommand = wrapperCommand.returnM400();
			if( mCommand instanceof M124 )
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Processes C200 to fetch sensor data
	 * 
	 * @param cmd to handle
	 * 
	 * @return populated sensorData, or null if the wrapped command is no M124
	 */
	public static SensorData sensorDataFromC200( C200 cmd )
	{
		// Created before the type check and set back to null below if the wrapped command is not
		// an M124.
		SensorData sensorData = new SensorData();
		
		M400Command m400Command 	= cmd.returnM400();
		if( m400Command instanceof M124 )
		{
			M124 cmd124 = (M124)m400Command;
			
			String serialNumberStr  = cmd124.getSerialNumber();
			// A serial that is null or not a decimal int, such as "12A" or anything above
			// 2147483647, leaves 0.
			int    serialNumberInt  = 0;
			try
			{
				serialNumberInt  = Integer.parseInt( serialNumberStr );
			}
			catch( NumberFormatException  e )
			{
				
			}

			String articleNumberStr = cmd124.getArticleNumber();
			// Same rule for the article number: null or unparsable text leaves 0.
			long   articleNumberLong = 0;
			try
			{
				articleNumberLong  = Long.parseLong( articleNumberStr );
			}
			catch( NumberFormatException  e )
			{
				
			}
			
			byte templateIdByte = cmd124.getSensorTypePrimary();
			// The byte is sign-extended, so a primary type byte of 0xFF gives templateId -1, not
			// 255.
			int  templateId 	= Byte.valueOf( templateIdByte ).intValue();
				
			sensorData.setSerialNumber( serialNumberInt );
			sensorData.setArticleNumber( articleNumberLong );
			sensorData.setTemplateId( templateId );
			sensorData.setSensorSpecification( SensorSpecification.byTemplateAndArticle( templateId, articleNumberLong ) );
			// On this path the description comes from the specification's name, not from the
			// device.
			sensorData.setSensorDescription( sensorData.getSensorSpecification().name());
			
			M124 pulseCmd = new M124( M400Command.Type.GET );
			// The poll is an M124 GET wrapped in a C200, the same shape isCmdValidForRS400
			// accepts.
			C200 wrapperCmd = new C200( pulseCmd );
			sensorData.setPulseCommand( wrapperCmd );
		}
		else
		{
			sensorData = null;
		}
		
		return sensorData;
	}

}
