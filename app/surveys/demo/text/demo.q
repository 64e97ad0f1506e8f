// demo survey: a question of each kind, a filter, a check and a quota
datawritecondition = 1 eq 1
quotawritecondition = 1 eq 1
quotagroup sex begin
quotavar female = (gender eq 1)
quotavar male = (gender eq 2)
quotagroup end
singleq gender
text = "Are you ...?"
labels = ("female", "male")
continueactionblock = {
  if (female ge 1 and gender eq 1) {exit(2)}
}
multiq hobbies
text = "Which hobbies do you have?"
labels = (1 "reading", 2 "music", 3 "sports")
numq age
text = "How old are you?"
assert (age lt 120) "Please enter an age below 120."
openq remarks
text = "Anything else you would like to tell us?"
flt = age gt 17
singlegridq rating
text = "How do you rate ...?"
griditems = ("the service", "the price")
gridlabels = ("good", "bad")
screen s1 = gender hobbies
title = "About you"
screen s2 = age
screen s3 = remarks
screen s4 = rating
block main = (s1 s2 s3 s4)
cmplactionblock = {
  if (gender eq 1) {incquota(female)}
  if (gender eq 2) {incquota(male)}
}
