-- The phrase package's database that stubs/package_server.py serves: a few phrases, at the newest
-- package version (res/values: package_newest_version_cizu).
PRAGMA user_version = 2;
CREATE TABLE cizu (id INTEGER PRIMARY KEY, phrase TEXT NOT NULL, pinyin TEXT, explanation TEXT);
INSERT INTO cizu (phrase, pinyin, explanation) VALUES
  ('一帆风顺', 'yī fān fēng shùn', '船挂着满帆顺风行驶。比喻非常顺利，没有阻碍。'),
  ('画蛇添足', 'huà shé tiān zú', '画蛇时给蛇添上脚。比喻做了多余的事，非但无益，反而不合适。'),
  ('守株待兔', 'shǒu zhū dài tù', '比喻死守狭隘经验，不知变通，或妄想不劳而获。'),
  ('对牛弹琴', 'duì niú tán qín', '比喻对不懂道理的人讲道理，对外行人说内行话。'),
  ('学习', 'xué xí', '从阅读、听讲、研究、实践中获得知识或技能。');
