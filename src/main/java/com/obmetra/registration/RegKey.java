/*
 * A registration key holds an item number, start and end dates and a user id, and stores a
 * checksum of them computed at construction. encode writes these fields as comma-separated text
 * and reverses the characters; decode undoes this, rebuilds the dates from day counts and rejects
 * a checksum mismatch. The setters do not update the stored checksum.
 */
package com.obmetra.registration;

import java.util.Date;

public class RegKey
{
	public enum KEY_RESULT
	{
		VALID,
		INVALID_FORMAT,
		WRONG_ITEM,
		KEY_SERVER_NOT_AVAILABLE,
		EXPIRED,
	}
	public RegKey(int itemNumber,Date dateStart,Date dateEnd,int userId)
	{
		_itemNumber = itemNumber;
		// The year/month/day constructor drops the time of day, in the local time zone.
		_dateStart = new Date(dateStart.getYear(),dateStart.getMonth(),dateStart.getDate());
		_dateEnd = new Date(dateEnd.getYear(),dateEnd.getMonth(),dateEnd.getDate());
		_userId = userId;
		_crc = calculateCrc();
	}
	int _itemNumber;
	Date _dateStart;
	Date _dateEnd;
	int _userId;
	int _crc;
	
	static long convertMillisToDays(long orig)
	{
		// Rounds up to whole days: 1 ms gives day 1, 86,400,000 ms gives 1, and 0 gives 0.
		long output =  orig + 1000L*60L*60L*24L - 1L;
		return output / (1000L*60L*60L*24L);
	}
	
	public int calculateCrc()
	{
		// Fields are weighted 1, 2, 3 and 4 and the sum is taken mod 1000. For example, item 5,
		// start day 10, end day 20 and user 1 give 5+20+60+4 = 89.
		return (int)((
				_itemNumber + 
				2L*convertMillisToDays(_dateStart.getTime()) +
				3L*convertMillisToDays(_dateEnd.getTime()) +
				4*_userId)
				% 1000L);
	}
	
	public boolean verifyCrc()
	{
		int calculatedCrc = calculateCrc();
		return (calculatedCrc == _crc);
	}
	
	public int getCrc()
	{
		return _crc;
	}
	
	public int getItemNumber()
	{
		return _itemNumber;
	}
	
	public void setItemNumber(int number)
	{
		_itemNumber = number;
	}
	
	public Date getDateStart()
	{
		return _dateStart;
	}
	
	public void setDateStart(Date start)
	{
		_dateStart = start;
	}
	
	public Date getDateEnd()
	{
		return _dateEnd;
	}
	
	public void setDateEnd(Date end)
	{
		_dateEnd = end;
	}
	
	
	public int getUserId()
	{
		return _userId;
	}
	
	public void setUserId(int number)
	{
		_userId = number;
	}
	
	public static String reverseString(String orig)
	{
		StringBuilder buf = new StringBuilder();
		
		for(int i=orig.length()-1;i>=0;i--)
		{
			buf.append(orig.charAt(i));
		}
		
		return buf.toString();
	}
	
	public String encode()
	{
		StringBuilder buf = new StringBuilder();

		long lStart = convertMillisToDays(_dateStart.getTime());
		long lDurationDays = convertMillisToDays(_dateEnd.getTime()-_dateStart.getTime());
		buf.append(lStart).append(",");
		buf.append(_itemNumber).append(",");
		buf.append(lDurationDays).append(",");
		buf.append(_userId).append(",");
		buf.append(_crc);
		
		String output = reverseString(buf.toString());
		
		return output;
	}
	
	public static RegKey decode(String orig) throws RegKeyException
	{
		try
		{
			String strReversed = reverseString(orig);
			String[] parts = strReversed.split(",");
			
			// The field order must match encode. Fewer than five parts throws an index error,
			// which is reported below as a parse failure.
			long lStart = Long.parseLong(parts[0]);
			int itemNumber = Integer.parseInt(parts[1]);
			long lDurationDays = Long.parseLong(parts[2]);
			int userId = Integer.parseInt(parts[3]);
			int crc = Integer.parseInt(parts[4]);
			
			Date start = new Date(1000L*lStart*60L*60L*24L);
			Date end = new Date(start.getTime() + 1000L*lDurationDays*60L*60L*24L);
	
			// The constructor recomputes the checksum from the rebuilt fields.
			RegKey k = new RegKey(itemNumber,start,end,userId);
			if (k.getCrc() != crc)
			{
				throw new RegKeyException("crc check failed: " + orig);
			}
			
			return k;
		}
		catch(RegKeyException e)
		{
			// This is rethrown so the general catch below does not replace the checksum message.
			throw e;
		}
		catch(Exception e)
		{
			throw new RegKeyException("failed to parse: " + orig);
		}

	}
}
