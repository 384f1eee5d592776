/*
 * Holds the reader's settings and all of its interface strings as mutable statics shared across
 * the package. ML's settings form loads these values into its controls and writes the edited
 * values back. ML.Text picks labels out of the texts table by their position.
 */
package N;

final class Config{
  /**
   * The settings form shows colorFore and colorBack as upper-case hex and parses edits back with
   * radix 16. The (1<<24) term sets a bit above the low 24 bits.
   */
  public static int colorBack=(1<<24)+(192*65536)+(192*256)+192;
  public static int colorFore=(1<<24)+(0*65536)+(0*256)+0;
  public static int pageDelay=(1<<24)+(0*65536)+(24*256)+56;
  public static int margins=(1<<24)+(0*65536)+(1*256)+1;
  public static int reserved=0;
  public static short firstLetter=1040;
  public static short lastLetter=1103;
  /**
   * Bit 0 is backlight during autoscroll and bit 1 is always-on light. The default 3 sets both
   * bits.
   */
  public static byte flagsLight= 3;
  /**
   * Hyphenation choice index: 0 breaks by words, 1 by syllables.
   */
  public static byte scheme=1;
  public static byte vibrate=0;
  /**
   * ML uses bits 0-1 for the font size index, bit 2 for bold, bits 3-4 for the rotation index and
   * bit 7 for alignment. The default 65 gives size index 1 and rotation 0.
   */
  public static byte flagsView    =(1<<6)+1;
  /**
   * ML reads bit 2 (smooth autoscroll) and bit 5 (the info clock skips the time zone offset).
   * Saving settings changes only bit 2.
   */
  public static byte flagsMisc    =(1<<6)+(1<<2)+1;
  /**
   * The value 256*1+100 puts 1 in the high byte and 100 in the low byte.
   */
  public static short brightness=(256*1)+100;
  /**
   * Entries are separated by '|' and addressed by zero-based position, so adding or removing one
   * shifts every later index used in ML. Entries 15 and 37 begin with unit marks that the info
   * screen reads. Entry 41 is padded with spaces and trimmed before display.
   */
  public static String texts=
    "Список глав|"+
    "Читать|"+
    "Настройки|"+
    "Помощь|"+
    "O программе|"+
    "Выход|"+
    "Найти|"+
    "Назад|"+
    "подготовка...|"+
    "Книга повреждена\n\n|"+
    "поиск...|"+
    "Текст не найден|"+
    "Информация|"+
    "Время: |"+
    "\nПозиция:\n  |%)"+
    "\nРазмер:\n  |"+
    "Дальше|"+
    "Выбор|"+
    "Шрифт|"+
    "минимальный|"+
    "мелкий|"+
    "средний|"+
    "крупный|"+
    "Жирный|"+
    "Всегда свет|"+
    "Автолистание|"+
    "с подсветкой|"+
    "с вибрацией|"+
    "плавное|"+
    "Переносы|"+
    "по словам|"+
    "по слогам|"+
    "Цвет букв/фона|"+
    "Яркость|"+
    "Пароль|"+
    "Ввод|"+
    "Пароль неверен|"+
    "b)\n"+
    "Осталось читать:\n  |"+
    "Слишком большая глава\n|"+
    "Выравнивание|"+
    "Книгу подготовил(а) | Book Maker (maker@mail.example)                        "+
                                                "                              |"+
    ".\n"+
    "Сайт программы http://program.example|"+
    "Инструкция:\n"+
    "8 - вниз на одну строку,\n"+
    "2 - вверх на одну строку,\n"+
    "9 или левая функциональная клавиша - вниз на одну страницу,\n"+
    "3 - вверх на одну страницу,\n"+
    "1 - начало текста,\n"+
    "7 - конец текста,\n"+
    "5 - переключить автолистание,\n"+
    "4 - замедлить автолистание,\n"+
    "6 - ускорить автолистание,\n"+
    "0 - поиск,\n"+
    "# и 0 - повторить поиск,\n"+
    "* и 1..9 - поставить закладку,\n"+
    "# и 1..9 - перейти на закладку,\n"+
    "вызов - информация,\n"+
    "правая функциональная клавиша-выход.|";
}
