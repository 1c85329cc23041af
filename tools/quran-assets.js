// Builds the Quran assets that QuranData, Quran and mushaf/Quran read, from the npm packages
// quran-json (Arabic text) and quran-meta (Madani page, juz and hizb-quarter tables):
//   quran_index.json  {surahs:[{n,name,ayahs,type,first}], pages:[[s,a]]x604, juz:[[s,a]]x30, hizb:[[s,a]]x240}
//   quran/quran.json  {surahs:[{n,name,type,basmala,ayahs:[text]}]}
//   quran/pages.json  {pages:[page of each ayah in order], juz:[{n,s,a,p}]}
// Usage: node tools/quran-assets.js <output folder>
const fs = require("fs");
const path = require("path");

async function main() {
  const out = process.argv[2] || "target/assets";
  const meta = await import("quran-meta/hafs");
  const text = require("quran-json/dist/quran.json");
  const type = (t) => (t === "meccan" ? "مكية" : "مدنية");
  const basmala = text[0].verses[0].text;
  const pair = (id) => meta.findSurahAyahByAyahId(id);
  const table = (list, n) => list.slice(1, n + 1).map(pair);

  const pageOf = [];
  for (let id = 1; id <= meta.meta.numAyahs; id++) pageOf.push(meta.findPagebyAyahId(id));
  const index = {
    surahs: text.map((s) => ({ n: s.id, name: s.name, ayahs: s.total_verses, type: type(s.type),
      first: meta.findPage(s.id, 1) })),
    pages: table(meta.PageList, meta.meta.numPages),
    juz: table(meta.JuzList, meta.meta.numJuzs),
    hizb: table(meta.HizbQuarterList, meta.meta.numRubAlHizbs),
  };
  const quran = {
    surahs: text.map((s) => ({ n: s.id, name: s.name, type: type(s.type),
      basmala: s.id === 1 || s.id === 9 ? "" : basmala, ayahs: s.verses.map((v) => v.text) })),
  };
  const pages = {
    pages: pageOf,
    juz: index.juz.map(([s, a], i) => ({ n: i + 1, s, a, p: meta.findPage(s, a) })),
  };

  fs.mkdirSync(path.join(out, "quran"), { recursive: true });
  fs.writeFileSync(path.join(out, "quran_index.json"), JSON.stringify(index));
  fs.writeFileSync(path.join(out, "quran", "quran.json"), JSON.stringify(quran));
  fs.writeFileSync(path.join(out, "quran", "pages.json"), JSON.stringify(pages));
}

main().catch((e) => { console.error(e); process.exit(1); });
