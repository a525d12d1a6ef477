/*
 * Wraps the app's default SharedPreferences with typed reads keyed either by a Pref constant's
 * value or by a raw key string, each returning a fixed default when the key is absent. It also
 * writes the whole preference map with Java serialization to a "settings.bakup" file in the
 * OfflineLoader base directory, and restores it by clearing current settings and putting back each
 * entry according to its runtime type. The remaining helpers count CPU entries under /sys and pack
 * a 24-slot hour flag array into the low bits of an int and back again.
 */
package com.blogspot.dordenix.pronews.commons;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.blogspot.dordenix.pronews.enums.Pref;
import com.blogspot.dordenix.pronews.task.OfflineLoader;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public final class Prefs {

	/**
	 * The restore stream's resolveClass checks this whitelist, so any class in the serialized
	 * graph that is not named here stops the read with InvalidClassException; only the map, set
	 * and boxed value types a preference map holds can be rebuilt.
	 */
	private static final Set<String> BACKUP_CLASSES = new HashSet<String>(Arrays.asList(
			"java.util.HashMap",
			"java.util.LinkedHashMap",
			"java.util.HashSet",
			"java.util.LinkedHashSet",
			"java.lang.Number",
			"java.lang.Boolean",
			"java.lang.Float",
			"java.lang.Integer",
			"java.lang.Long",
			"java.lang.String"));

	private Prefs() {
	}

	/**
	 * A missing key reads as the string "0" here, while the String-key overload below returns
	 * null.
	 */
	public static String readString (Pref pref, Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(pref.getValue(), "0");
	}

	public static String readString (String pref, Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(pref, null);
	}

	public static Boolean readBoolean (Pref pref, Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(pref.getValue(), false);
	}

	public static Boolean readBoolean (String strPref, Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(strPref, false);
	}

	/**
	 * Same lookup as readBoolean, except that a missing key reads as true.
	 */
	public static Boolean readBooleanOrTrue (Pref pref, Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(pref.getValue(), true);
	}

	public static float readFloat (Pref pref, Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getFloat(pref.getValue(), 0);
	}

	public static Long readLong (Pref pref, Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getLong(pref.getValue(), 0);
	}

	public static Long readLong (String pref, Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getLong(pref, 0);
	}

	public static Integer readInt (String pref, Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(pref, 0);
	}

	public static Integer readInt (Pref pref, Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(pref.getValue(), 0);
	}

	public static boolean isPrefExist (Pref pref, Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).contains(pref.getValue());
	}

	public static boolean isPrefExist (String pref, Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).contains(pref);
	}

	/**
	 * Returns false without writing when the base directory is not initialised, is null, or the
	 * file cannot be created; otherwise FileOutputStream truncates any earlier backup and the
	 * getAll() snapshot replaces it.
	 */
	public static boolean saveSharedPreferencesToFile (Context context) {
		boolean res = false;
		if (!OfflineLoader.isInitedBaseDir()) {
			return res;
		}
		String base = OfflineLoader.getAppBaseDir();
		if (base == null) {
			return res;
		}
		String sfpath = base + File.separator + "settings.bakup";
		File bakupFile = new File(sfpath);
		if (!bakupFile.exists()) {
			try {
				boolean created = bakupFile.createNewFile();
				if (!created) {
					return res;
				}
			} catch (IOException e) {
				return res;
			}
		}
		ObjectOutputStream output = null;
		try {
			output = new ObjectOutputStream(new FileOutputStream(bakupFile));
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences (context);
			output.writeObject(pref.getAll());
			res = true;
		} catch (FileNotFoundException e) {
			res = false;
		} catch (IOException e) {
			res = false;
		} finally {
			// Flush and close run in finally, so a failing close turns an already successful write
			// into a false result.
			if(output != null){
				try {
					output.flush();
					output.close();
				} catch (IOException ex) {
					res = false;
				}
			}
		}
		return res;
	}

	@SuppressWarnings("unchecked")
	public static boolean loadSharedPreferencesFromFile (Context context) {
		boolean res = false;
		String base = OfflineLoader.getAppBaseDir();
		if (base == null) {
			return res;
		}
		String sfpath = base + File.separator + "settings.bakup";
		File bakupFile = new File(sfpath);
		if (!bakupFile.exists()) {
			return res;
		}
		ObjectInputStream input = null;
		try {
			input = new ObjectInputStream(new FileInputStream(bakupFile)) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc)
						throws IOException, ClassNotFoundException {
					if (!BACKUP_CLASSES.contains(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "Unexpected class in settings backup");
					}
					return super.resolveClass(desc);
				}
			};
			SharedPreferences.Editor prefEdit = PreferenceManager.getDefaultSharedPreferences(context).edit();
			// The clear is only queued on the editor, so if readObject or resolveClass throws,
			// commit is never reached and the current preferences stay untouched.
			prefEdit.clear();
			Map<String, ?> entries = (Map<String, ?>) input.readObject();
			// A null map still reaches commit after clear, so every preference is erased and the
			// method returns true.
			if (entries != null) {
				for (Map.Entry<String, ?> entry : entries.entrySet()) {
					Object val = entry.getValue();
					String key = entry.getKey();
					if (val instanceof Boolean) {
						prefEdit.putBoolean (key, (Boolean) val);
					} else if (val instanceof Float) {
						prefEdit.putFloat (key, (Float) val);
					} else if (val instanceof Integer) {
						prefEdit.putInt (key, (Integer) val);
					} else if (val instanceof Long) {
						prefEdit.putLong (key, (Long) val);
					} else if (val instanceof String) {
						prefEdit.putString (key, ((String) val));
					} else if (val instanceof Set) {
						prefEdit.putStringSet (key, (Set<String>) val);
					} else {
						Log.w("NEWS24", "Unknown preference type in settings!");
					}
				}
			}
			// commit writes synchronously, and res becomes true without looking at its boolean
			// result.
			prefEdit.commit();
			res = true;
		} catch (FileNotFoundException e) {
			res = false;
		} catch (OptionalDataException e) {
			res = false;
		} catch (StreamCorruptedException e) {
			res = false;
		} catch (IOException e) {
			res = false;
		} catch (ClassNotFoundException e) {
			res = false;
		} finally {
			if(input != null){
				try {
					input.close();
				} catch (IOException ex) {
					res = false;
				}
			}
		}
		return res;
	}

	/**
	 * Gets the number of cores available in this device, across all processors.
	 * Requires: Ability to peruse the filesystem at "/sys/devices/system/cpu"
	 *
	 * @return The number of cores, or 1 if failed to get result
	 */
	public static int getNumCores() {
		//Private Class to display only CPU devices in the directory listing
		class CpuFilter implements FileFilter {
			@Override
			public boolean accept(File pathname) {
				// Check if filename is "cpu", followed by a single digit
				if (Pattern.matches("cpu[0-9]", pathname.getName())) {
					return true;
				}
				return false;
			}
		}

		// Example: entries cpu0 to cpu7 give 8, while names such as cpufreq or cpu12 fail the
		// single-digit pattern. If listFiles returns null, files.length throws, and that exception
		// is caught below, giving 1.
		try {
			// Get directory containing CPU info
			File dir = new File("/sys/devices/system/cpu/");
			// Filter to only list the devices we care about
			File[] files = dir.listFiles(new CpuFilter());
			// Return the number of cores (virtual CPU devices)
			return files.length;
		} catch(Exception e) {
			// Default to 1 core
			return 1;
		}
	}

    /**
     * Bit i is set exactly when hoursFlags[i] is true. Example: true only at hours 0 and 3 gives 1
     * + 8 = 9, so results range from 0 to 16777215.
     */
    public static int hoursFlags2Int (boolean[] hoursFlags) {
        if (hoursFlags == null || hoursFlags.length != 24)
            throw new IllegalArgumentException("hours should be an array of 24 booleans.");

        int res;
        BitSet bits = new BitSet(24);
        bits.clear();
        for (int i = 0; i < 24; i++) {
            bits.set(i, hoursFlags[i]);
        }

        res = convert(bits);
        return res;
    }

    /**
     * Inverse of hoursFlags2Int; bits above 23 are ignored. Example: 9 gives true at indexes 0 and
     * 3 and false elsewhere.
     */
    public static boolean[] hoursFlagsFromInt (int hoursValue) {
    	BitSet bits = convert(hoursValue);
    	boolean[] res = new boolean[24];
    	for (int i = 0; i < 24; i++) {
    		res[i] = bits.get(i);
    	}
    	return res;
    }

	/**
	 * Reads bits from low to high. The unsigned shift makes a negative value reach zero: for -1,
	 * value % 2 is -1, which is non-zero, so bits 0 to 31 are all set. Example: 6 sets bits 1 and
	 * 2.
	 */
	public static BitSet convert(int value) {
		BitSet bits = new BitSet();
		bits.clear();
		int index = 0;
		while (value != 0) {
			if (value % 2 != 0) {
				bits.set(index);
			}
			++index;
			value = value >>> 1;
		}
		return bits;
	}

	/**
	 * Sums 1 << i for each set bit below length(). For the 24-bit sets built by hoursFlags2Int,
	 * bit 23 is the highest and contributes 8388608.
	 */
	public static int convert(BitSet bits) {
		int value = 0;
		for (int i = 0; i < bits.length(); ++i) {
			value += bits.get(i) ? (1 << i) : 0;
		}
		return value;
	}

}
