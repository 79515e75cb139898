package com.k17.boxlibusbttyio;

/**
 * Charger diagnostics for one slot. The reset commands set their flags under this object's lock.
 */
public class ChargerExtendFeatures {
    // Кодируемые константы расширенных диагностических параметров
    public static final int EXTEND_FEATURES_MASK = 0b00000001;

    // Коды возможных результатов проверки
    public static final int BAT_STATUS_CELL_EMPTY				= 0;
    /**
     * The codes are not contiguous: 1 to 3, 5 and 6 have no name here.
     */
    public static final int BAT_STATUS_CELL_INIT_FAIL			= 4;
    public static final int BAT_STATUS_CELL_PRECHARGE		    = 7;
    public static final int BAT_STATUS_CELL_FAST_CHARGE		    = 8;
    public static final int BAT_STATUS_CELL_FULLY_CHARGED		= 9;
    public static final int BAT_STATUS_CELL_ERR_SAFETY_TIMEOUT  = 10;
    public static final int BAT_STATUS_CELL_ERR_TEMP		    = 11;

    //Возможные результаты проверки состояния зарядного устройства
    public static final int CHARGER_STATUS_CHARGER_NO_ERROR = 0;		// ошибок не обнаружено
    public static final int CHARGER_STATUS_CHARGER_IN_POWER_FAIL = 1;	// нет входного напряжения
    public static final int CHARGER_STATUS_CHARGER_OVERHEAT = 2;   	// перегрев зарядного
    public static final int CHARGER_STATUS_CHARGER_UNKNOWN_ERROR = 3;	// обнаружен неизвестный код ошибки

    // Переменные для хранения полученной информации
    public int bat_voltage = 0;
    public int bat_temperature = 0;
    public int bat_health = 0;
    public int battery_status = 0;
    public int charger_status = 0;
    public int current_voltage = 0;
    public int max_charging_voltage = 0;
    public int max_charging_current = 0;
    public String bat_serial_num_string = new String("");
    public boolean charger_enable = true;	// флаг доступности зарядного
    public boolean independent_indication = false;

    /**
     * The code shown only ever sets these flags to true.
     */
    public boolean cmd_charger_reset = false; // флаг необходимости сброс драйвера зарядного
    public boolean cmd_slot_reset = false; // флаг необходимости сброс состояния ячейки

    public int current_current;

    public void reset_slot() {//команда на сброс состояния ячейки
        synchronized (this)
        {
            cmd_slot_reset = true;
        }
    }

    public void reset_charger() { //команда на сброс драйвера зарядного
        synchronized (this)
        {
            cmd_charger_reset = true;
        }
    }
}
